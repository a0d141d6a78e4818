/*
 * Static entry point for advisor features, forwarding initialization checks, list reads, single
 * lookups and detail requests to CustomerServiceApi. Details come back as IMCustomerServiceInfo
 * objects. Their getters read an IMPrivateCSInfo captured once at construction and never re-read.
 * Lookups are therefore only meaningful once the module reports it is initialized, and a wrapper
 * built without a record returns "" from every getter.
 */
package imsdk.data.customerservice;

import am.imsdk.facade.CustomerServiceApi;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * 全局调用入口，可以使用顾问相关功能。模块初始化之后，可以进行顾问相关的调用
 *
 */
public final class IMSDKCustomerService
{
    /**
     * 顾问信息，内部使用，调用者勿用
     */
    public final static class IMCustomerServiceInfo
    {
        /**
         * @hide
         */
        private IMPrivateCSInfo mPrivateCSInfo = null;

        /**
         * 由IMSDK调用，非调用方使用。
         * @hide
         */
        public IMCustomerServiceInfo()
        {
        	// The wrapped record is whatever IMPrivateCSInfo currently marks as being created, so
        	// the wrapper must be constructed while that is set. When it is not, the object stays
        	// usable but every getter returns "".
        	mPrivateCSInfo = IMPrivateCSInfo.getCreatingCSInfo();
        	
            if (mPrivateCSInfo == null)
            {
            	Logger.logError("mPrivateCSInfo == null");
            	return;
            }

        }

        /**
         * 顾问ID
         * @return 返回顾问的ID
         */
        public final String getID()
        {
        	if (mPrivateCSInfo == null)
        	{
        		Logger.logError("mPrivateCSInfo == null");
        		return "";
        	}
        	
        	String customUserID = mPrivateCSInfo.getCustomUserID();
        	// An empty ID is logged as an error but still returned as "", so callers see the same
        	// value for a missing record and a blank field.
        	if (customUserID.length() == 0)
        	{
        		Logger.logError("mPrivateCSInfo.getCustomUserID().length() == 0");
        		return "";
        	}
        	
            return customUserID;
        }

        /**
         * 顾问昵称
         * @return 顾问的昵称
         */
        public final String getNickName()
        {
        	if (mPrivateCSInfo == null)
        	{
        		Logger.logError("mPrivateCSInfo == null");
        		return "";
        	}
        	
        	// Same missing-record and empty-value handling as getID; only the logged message
        	// differs, and getEmail follows the identical pattern.
        	String result = mPrivateCSInfo.getNickName();
        	if (result.length() == 0)
        	{
        		Logger.logError("mPrivateCSInfo.getNickName().length() == 0");
        		return "";
        	}
            return result;
        }

        /**
         * 顾问的邮箱
         * @return 顾问的邮箱
         */
        public final String getEmail()
        {
        	if (mPrivateCSInfo == null)
        	{
        		Logger.logError("mPrivateCSInfo == null");
        		return "";
        	}
        	
        	String result = mPrivateCSInfo.getEmail();
        	if (result.length() == 0)
        	{
        		Logger.logError("mPrivateCSInfo.getEmail().length() == 0");
        		return "";
        	}
            return result;
        }
    }

    /**
     * 是否完成初始化
     * @return 已经完成初始化
     */
    public static boolean isInitialized()
    {
        // Readiness is owned by CustomerServiceApi; this class keeps no flag of its own.
        return CustomerServiceApi.isInitialized();
    }

    /**
     * 一旦模块初始化完成后调用，传输一个回调监听器
     * @param listener 监听器对象
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        CustomerServiceApi.setOnInitializedListener(listener);
    }

    /**********************  列表读取 ************************/
    /**
     * 获取自己顾问的的列表
     *
     * @return 顾问列表
     */
    public static ArrayList getList()
    {
        return CustomerServiceApi.getCustomerServiceList();
    }

    /**
     * 获取一个顾问的信息
     *
     * @param customerID 顾问的ID
     * @return 顾问信息
     */
    public static IMCustomerServiceInfo getCustomerServiceInfo(String customerID)
    {
        return CustomerServiceApi.getCustomerServiceInfo(customerID);
    }

    /**********************  详细资料 ************************/

    /**
     * 请求一个顾问的详细资料
     *
     * @param customerID 顾问的ID
     * @param lastTag 最后一个时间戳，可填写0
     * @param listener 请求结果的监听者
     */
    public static long request(String customerID, long lastTag, IMMyself.OnActionResultListener listener)
    {
        // The return value and the listener callbacks come from
        // CustomerServiceApi.refreshCustomerService for this advisor ID.
        return CustomerServiceApi.refreshCustomerService(customerID, listener);
    }
}
