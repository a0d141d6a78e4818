/*
 * Persists an object's fields as a JSON text file and loads them back by reflection. saveFile
 * reads the declared fields of mLevel classes, starting at the runtime class, turns lists, maps
 * and force fields into org.json values, and writes the UTF-8 text to the path from
 * getLocalFullPath. readFromFile parses that file and assigns each key to the field of the same
 * name, converting by the field's declared type. The ignore, force and rename lists, the directory
 * lists and mLevel serve both directions, so they must be set before either call. Writes are
 * synchronized per instance.
 */
package app.jsonstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import am.base.lib.app.env.AppEnv;
import am.imsdk.util.Logger;

public class JsonFileModel {

	/**
	 * File name used when mEncrypted is set; when it is null or empty the path falls back to the
	 * runtime class's simple name.
	 */
	public  String mLocalFileName = "";
	/**
	 * File name for the unencrypted path, where .txt is appended unless mIsStreamData is true.
	 */
	public  String mDecryptedLocalFileName = "";

	
	/**
	 * Number of classes, counting from the runtime class upward, whose declared fields are
	 * written, read and searched.
	 */
	protected  int mLevel = 0;
	protected  boolean mIsStreamData = false;
	
	/**
	 * Names skipped in both directions: the read compares them with JSON keys, the write compares
	 * them with field names.
	 */
	private ArrayList<String> mIgnoreFieldsList = new ArrayList<String>();
	/**
	 * Names of fields holding nested objects. These are written as a JSON object of the value's
	 * own declared fields and read back into a new instance of the field's type. The read consults
	 * this instance's list, so it must be filled before readFromFile.
	 */
	private ArrayList<String> mForceFieldsList = new ArrayList<String>();
	
	/**
	 * Selects which file name and directory list getLocalFullPath uses; only the constructor
	 * assigns it, to true.
	 */
	private boolean mEncrypted = false;

	/**
	 * Path segments joined in order under the app directory.
	 */
	private ArrayList<String> mDirectoriesList = new ArrayList<String>();
	private ArrayList<String> mDecryptedDirectoriesList = new ArrayList<String>();
	public void addIgnoreField(String field) {
		mIgnoreFieldsList.add(field);
		
	}
	
	public void addForceField(String field) {
		mForceFieldsList.add(field);
		
	}
	
	/**
	 * Collects every public field, inherited ones such as mLocalFileName included, unlike the
	 * serializer, which reads declared fields of any visibility. A field that cannot be read is
	 * left out after its stack trace is printed.
	 */
	public HashMap getModelHashMap(){
		HashMap hashMap=new HashMap();
		
		Field[] fields = getClass().getFields();

		for (Field field : fields) {
			try {
				hashMap.put(field.getName(), field.get(this));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
		}
	        
		
		return hashMap;
	}
	
	/**
	 * With mLevel at 1, only fields declared on the runtime class itself are stored and matched,
	 * so fields of this base class and of any intermediate superclass are not.
	 */
	public JsonFileModel(){
		mEncrypted=true;
		mLevel = 1;
	}
	
	
	
	public void addDirectory(String dir){
		mDirectoriesList.add(dir);
	}
	
	public void addDecryptedDirectory(String dir){
		mDecryptedDirectoriesList.add(dir);
	}
	
	/**
	 * Keeps the first level entries, drops the rest and appends dir, so dir lands at index level.
	 * For example, [a, b, c] with setDirectory(x, 1) becomes [a, x]. A level at or above the list
	 * size just appends.
	 */
	public void setDirectory(String dir,int level){
		while(mDirectoriesList.size()>level){
			mDirectoriesList.remove(mDirectoriesList.size()-1);
		}
		mDirectoriesList.add(dir);
	}
	
	/**
	 * Same trimming rule as setDirectory, applied to the unencrypted directory list.
	 */
	public void setDecryptedDirectory(String dir,int level){
		while(mDecryptedDirectoriesList.size()>level){
			mDecryptedDirectoriesList.remove(mDecryptedDirectoriesList.size()-1);
		}
		mDecryptedDirectoriesList.add(dir);
	}
	
	/**
	 * Hook checked before each existence test, save and removal; returning false makes those calls
	 * give up. This version always allows them.
	 */
	public boolean generateLocalFullPath(){
		return true;
	}
	
	/**
	 * Joins the app directory, each directory segment and the file name with File separators; an
	 * empty app directory makes the path relative. For example, app dir /data/app, segments [user,
	 * 42] and no file name on class Profile give /data/app/user/42/Profile.
	 */
	public String getLocalFullPath(){
		String fileName;
		if(mEncrypted)
			fileName = mLocalFileName;
		else
			fileName = mDecryptedLocalFileName;
		if(fileName == null || fileName.length() == 0)
			fileName = this.getClass().getSimpleName();
		if(!mEncrypted&&!mIsStreamData){
			if(!fileName.endsWith(".txt")){
				fileName+=".txt";
			}
		}
		String dir = "";
		if(AppEnv.getAppDir().length()>0)
		{
			dir=AppEnv.getAppDir();
		}
		if(mEncrypted){
			for (String addDir : mDirectoriesList) {
				dir = new File(dir,addDir).toString();
			}
		}else{
			for (String addDir : mDecryptedDirectoriesList) {
				dir = new File(dir,addDir).toString();
			}
		}
		
		// Called with the directory on every path lookup, before the full path is returned.
		Logger.createDir(dir);
		return new File(dir,fileName).toString();
		
	}
	
	/**
	 * True only for an existing regular file; a directory at that path counts as missing.
	 */
	public boolean isLocalFileExist(){
		if(!generateLocalFullPath()){
			return false;
		}
		String localPath = getLocalFullPath();
		File f = new File(localPath);
		if(f.exists()&&f.isFile()){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false for a missing, empty or unparsable file, or when assigning fields fails.
	 * Fields assigned before a failure keep their new values.
	 */
	public boolean readFromFile() {
		if(!isLocalFileExist()){
			return false;
		}
		String filepath = getLocalFullPath();

		byte[] buffer = null;
		File file = new File(filepath);
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Logger.logError(e1.getMessage()+" \n filepath="+filepath);
			return false;
		}
		try {
			// The byte count reported by available() sizes the buffer, and one read call fills it.
			int length = fin.available();
			buffer = new byte[length];
			fin.read(buffer);
			fin.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
		String json = EncodingUtils.getString(buffer, "UTF-8");
		
		if (json == null) {
			return false;
		}
		if (json.length() == 0)
		{
			return false;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError(e.toString()+" json="+json);
			return false;
		}
	
		// Populates this object in place with the same ignore and force lists that saveFile uses.
		return setObjectWithJSONObject(this, jsonObject,mLevel,mForceFieldsList,mIgnoreFieldsList);
		
	}



	/**
	 * Assigns each JSON key to the matching field of object. A key with no field, an ignored key,
	 * or a failed enum or nested conversion is skipped. A list or map whose JSON shape doesn't
	 * match, or a rejected assignment, stops the walk and returns false. Field lookup searches
	 * mLevel classes whatever level is passed.
	 */
	private boolean setObjectWithJSONObject(Object object, JSONObject jsonObject,int level,
			ArrayList<String> forceFieldsList, ArrayList<String> ignoreFieldsList) {
		
		if (object == null) {
			object = this;
		}
		
		Iterator it = jsonObject.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			
			if(ignoreFieldsList!=null && ignoreFieldsList.contains(key)){
				continue;
			}
			Object value = null;
			
			try {
				value = jsonObject.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logError(e.getMessage()+" \n jsonObject="+jsonObject+" \n key="+key);
				continue;
			}
			Field field =  getDeclaredField(object, key);
			// Lets a key written under an old field name fill the renamed field; it is consulted
			// only when no field has the key's own name.
			if(field==null&&mOldNewFieldsMap.containsKey(key)){
				field =  getDeclaredField(object, (String)mOldNewFieldsMap.get(key));
			}
			if(field==null){
				continue;
			}
			// Raw ArrayList fields are rebuilt from the value's text: the first [ and ] are
			// removed and the rest is split on commas. If the first item is all digits, items are
			// parsed as Long, e.g. [1,2] gives 1L, 2L, and a later non-numeric item fails the
			// whole read. Otherwise items become strings with outer quotes stripped. An empty list
			// leaves the field unchanged.
			if(field.getGenericType().toString().equals("class java.util.ArrayList")){
				String valueString = String.valueOf(value);
				valueString = valueString.replaceFirst("\\[", "");
				valueString = valueString.replaceFirst("\\]", "");
				if(valueString.trim().length()==0){
					System.err.println("value is null");
					continue;
				}
				String[] valueArray = valueString.split(",");
				if(isNumeric(valueArray[0].trim())){
					ArrayList array = new ArrayList();
					for(int i=0;i<valueArray.length;i++){
						try {
							array.add(Long.parseLong(valueArray[i].trim()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
							Logger.logError(e.toString()+" \n valueString="+valueString+"\n i="+i);
							return false;
						}
					}
					value = array;
				}
				else{
					ArrayList array = new ArrayList();
					for(int i=0;i<valueArray.length;i++){
						array.add(toStr((valueArray[i])));
					}
					value = array;
				}
			}
			
			// Raw HashMap fields are also parsed from text: outer braces are removed, then entries
			// are split on commas and each entry on '='. A two-part entry is kept only when its
			// key is all digits, with both sides as strings. Any other entry is stored under its
			// first part with an empty string.
			if(field.getGenericType().toString().startsWith("class java.util.HashMap")){
				String valueString = String.valueOf(value);
				if(valueString.trim().length()==0){
					System.err.println("HashMap value is null");
					continue;
				}
				if("{".equals(valueString.charAt(0)+"")&&
					"}".equals(valueString.charAt(valueString.length()-1)+"")){
					valueString = valueString.substring(1,valueString.length()-1);
				}
				String[] valueArray = valueString.split(",");
				
				HashMap<Object, Object> map = new HashMap<Object, Object>();
				
				for(int i=0;i<valueArray.length;i++){
					String[] item = valueArray[i].trim().split("=");
					
					if(item.length==2){
					System.err.println("HashMap "+item[0]+":"+item[1]);
						if(isNumeric(item[0].trim())){
							map.put(item[0].trim(), item[1].trim());
						}
					}else{
						map.put(item[0].trim(), "");
					}
				}
				value = map;
			}
			
			
			
			// Typed string lists need a JSON array, read element by element with getString; a
			// non-array value or an unreadable element fails the read.
			if (value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
				if(!(value instanceof JSONArray)){
					Logger.logError("value is not JSONArray ! value="+value);
					return false;
				}
				JSONArray jsonArray = (JSONArray)value;
				ArrayList<String> array = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						array.add(jsonArray.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.logError(e.toString()+" \n jsonArray="+jsonArray+"\n i="+i);
						return false;
					}
				}
				value = array;
			}
			// Same rule for Long lists, with each element read through getLong.
			if (value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
				if(!(value instanceof JSONArray)){
					Logger.logError("value is not JSONArray ! value="+value);
					return false;
				}
				JSONArray jsonArray = (JSONArray) value;
				ArrayList<Long> array = new ArrayList<Long>();
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						array.add(jsonArray.getLong(i));
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.logError(e.toString()+" \n jsonArray="+jsonArray+"\n i="+i);
						return false;
					}
				}
				value = array;
			}
			
			
			// Maps whose declared value type is a java.lang class are copied key by key from a
			// JSON object, keeping the org.json element values as they come.
			if (value != null&& field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
				if(!(value instanceof JSONObject)){
					Logger.logError("value is not JSONObject ! value="+value);
					return false;
				}
				JSONObject jsonObjectForHashMap = (JSONObject)value;
				HashMap map = new HashMap();
				Iterator iteratorKey = jsonObjectForHashMap.keys();
				while (iteratorKey.hasNext()) {
					String keyString = (String) iteratorKey.next();
					Object newValue;
					try {
						newValue = jsonObjectForHashMap.get(keyString);
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.logError(e.toString()+" \n jsonObjectForHashMap="+jsonObjectForHashMap+"\n keyString="+keyString);
						return false;
					}
					map.put(keyString, newValue);
				}
				value = map;
			}
			
			
			// Enum fields are resolved by name through the enum's static valueOf(String); a name
			// with no constant, or a non-string value, skips this key.
			if (field.getType().isEnum()) {
				Logger.logError("field.getGenericType().toString()2=="+field.getGenericType().toString());
				
				
				Method method ;
				Class c = field.getType();
					try {
						method = c.getDeclaredMethod("valueOf",String.class);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						Logger.logError("c.getDeclaredMethod error!");
						continue;
					}
				try {
					value = method.invoke(c, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Logger.logError("method.invoke error! c="+c+" value="+value);
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					Logger.logError("method.invoke error! c="+c+" value="+value);
					continue;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					Logger.logError("method.invoke error! c="+c+" value="+value);
					continue;
				}
			}
			
			// The nested value's type needs an accessible no-argument constructor. It is filled
			// with no ignore or force list of its own, and if filling fails the key is skipped.
			if(this.mForceFieldsList.contains(field.getName())){
				if(!(value instanceof JSONObject)){
					Logger.logError("value is not JSONObject");
					continue;
				}
				JSONObject forceJsonObject = (JSONObject)value;
				try {
					value= field.getType().newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					Logger.logError("field.getType().newInstance() error!");
					continue;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					Logger.logError("field.getType().newInstance() error!");
					continue;
				}
				if(!setObjectWithJSONObject(value, forceJsonObject, 1, null, null)){
					Logger.logError("setObjectWithJSONObject error! value="+value+" forceJsonObject="+forceJsonObject);
					continue;
				}
			}
			
			// Lets private and protected fields be assigned.
			field.setAccessible(true);
			
			// A null result leaves the field's current value in place.
			if(value==null){
				Logger.logInfo("key:"+key+", value is null \n"+field.getGenericType().toString()+" \n"+field.getType().toString());
				continue;
			}
			
			// A type mismatch here aborts the whole read and returns false after logging the
			// field's details.
			try {
				field.set(object, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.logError(e.toString());
				Logger.logInfo("key:"+key+", value:"+value);
				Logger.logInfo("field.getName():"+field.getName());
				Logger.logInfo("field.getGenericType():"+field.getGenericType().toString());
				Logger.logInfo("field.getType():"+field.getType().toString()+" "+field.getType().isEnum());
				
				Logger.logInfo("field.getDeclaringClass():"+field.getDeclaringClass().toString()+" "+field.getDeclaringClass().isEnum());
				return false;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				Logger.logError(e.toString());
				Logger.logInfo("key:"+key+", value:"+value);
				Logger.logInfo("field.getName():"+field.getName());
				Logger.logInfo("field.getGenericType():"+field.getGenericType().toString());
				Logger.logInfo("field.getType():"+field.getType().toString()+" "+field.getType().isEnum());
				
				Logger.logInfo("field.getDeclaringClass():"+field.getDeclaringClass().toString()+" "+field.getDeclaringClass().isEnum());
				return false;
			}
		}

		
		return true;
	}

	/**
	 * Serializes the non-static fields declared on level classes, from object's runtime class up
	 * through each superclass. Fields typed exactly as Runnable and ignored names are left out.
	 */
	private JSONObject getJsonObject(Object object,int level,ArrayList<String> forceFieldsList, ArrayList<String> ignoreFieldsList) {
		if (object == null) {
			object = this;
		}
		Class c=object.getClass();
		ArrayList<Field> fieldList = new ArrayList<Field>();
		for(int i=0;i<level;i++){
			Field[] fields=c.getDeclaredFields();
	    	for(Field field : fields){
	    		if(!field.getGenericType().toString().equals("java.lang.Runnable")){
	    			fieldList.add(field);
	    		}
	    	}
	    	c=c.getSuperclass();
		}
	
		JSONObject result = new JSONObject();
		for (Field field : fieldList) {
        	
			if(ignoreFieldsList!=null && ignoreFieldsList.contains(field.getName())){
				continue;
			}else{

	    		if (Modifier.isStatic(field.getModifiers())) {
		    		continue;
				}
	    		field.setAccessible(true);
	    		Object value = null;
				try {
					// If reading fails, the value stays null and the key ends up absent from the
					// result.
					value = field.get(object);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					Logger.logError("field.get(object) error! field="+field.getName()+" object="+object+" field.getGenericType().toString()="+field.getGenericType().toString());
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
					Logger.logError("field.get(object) error! field="+field.getName()+" object="+object+" field.getGenericType().toString()="+field.getGenericType().toString());
				}
				
	    		// A field declared with one of these list or map types but holding another class
	    		// ends serialization early, returning only the keys gathered so far.
	    		if (value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.String>")) {
	    			if(!(value instanceof ArrayList<?>)){
	    				Logger.logError("!(value instanceof ArrayList)");
	    				return result;
	    			}
					ArrayList<String> array = (ArrayList<String>) value;
					value = new JSONArray(array);
				}
	    		
	    		if (value != null && field.getGenericType().toString().equals("java.util.ArrayList<java.lang.Long>")) {
	    			if(!(value instanceof ArrayList<?>)){
	    				Logger.logError("!(value instanceof ArrayList)");
	    				return result;
	    			}
					ArrayList<Long> array = (ArrayList<Long>) value;
					value = new JSONArray(array);
				}
				
				if (value != null && field.getGenericType().toString().startsWith("java.util.HashMap<java.lang.String, java.lang.")) {
					
					if(!(value instanceof HashMap<?,?>)){
	    				Logger.logError("!(value instanceof HashMap)");
	    				return result;
	    			}
					
					HashMap<String, Object> map = (HashMap<String, Object>) value;
					value = new JSONObject(map);
				}
				
				
				// Force fields become a nested JSON object of the value's own declared fields at
				// level 1, the shape the read side rebuilds from.
				if (value != null && forceFieldsList != null && forceFieldsList.contains(field.getName())) {
					value = getJsonObject(value,1, null, null);	
				}
				
	
				// org.json removes the key when put is given null, so null fields are absent from
				// the file.
				try {
					result.put(field.getName(), value);
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.logError("result.put(field.getName(), value) error! , field.getName()="+field.getName()+" value="+value+" field.getGenericType().toString()="+field.getGenericType().toString());
				}
			}
        	
		}
		
		return result;
	}

	/**
	 * Serializes with the same level, force and ignore lists the reader uses, then writes UTF-8
	 * text over the file. Returns true once the text is encoded, because write failures inside
	 * protectedWriteToFile are only logged.
	 */
	public boolean saveFile(){
		if(!generateLocalFullPath()){
			return false;
		}
		JSONObject jsonObject = getJsonObject(null,mLevel,mForceFieldsList,mIgnoreFieldsList);
		if (!mIgnoreFieldsList.isEmpty()) {
			for (String field : mIgnoreFieldsList) {
				jsonObject.remove(field);
			}
		}
		byte[] buffer = null;
		try {
			buffer = jsonObject.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.logError("UnsupportedEncodingException error! jsonObject="+jsonObject.toString()+" path="+getLocalFullPath());
			return false;
		}
		protectedWriteToFile(buffer, getLocalFullPath());
		return true;

	}
	
	/**
	 * Deletes the file at the current path if present; the result of delete is not checked.
	 */
	public void removeFile(){
		if(!generateLocalFullPath()){
			return;
		}
		File file = new File(getLocalFullPath());
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * Looks for a field named key, of any visibility, on the runtime class and then on each
	 * superclass until mLevel classes have been tried. Returns null when nothing matches or the
	 * key is null or empty.
	 */
	private Field getDeclaredField(Object object,String key){
		if(key==null){
			Logger.logError("key == null");
			return null;
		}
		if(key.length()==0){
			Logger.logError("key.length() == 0");
			return null;
		}
		Field field = null;
		if(object== null){
			object = this;
		}
		Class c=object.getClass();
		for(int i=0;i<mLevel;i++){
			try{
				field=c.getDeclaredField(key);
				break;
			}catch(NoSuchFieldException e){
				c=c.getSuperclass();
			}
		}
		return field;
	}
	
	
	/**
	 * Returns the file's bytes, or null when the file is missing, cannot be opened or a read
	 * fails.
	 */
	protected byte[] protectedReadFromFile(final String filepath){
        byte[] buffer = null;
		FileInputStream fin = null;
        
        File file = new File(filepath);
        if (!file.exists()) {
			return buffer;
		}

        try {
                fin = new FileInputStream(file);
        } catch (FileNotFoundException e2) {
				return buffer;
        }
		try{
                int length = fin.available();
                buffer = new byte[length];
                fin.read(buffer);
                fin.close();
        } catch (IOException e) {
                return null;
        }
		
        return buffer;
	}
	
	/**
	 * Creates any missing parent directories and the file, then writes buffer over the previous
	 * contents, since the stream opens in non-append mode. Synchronized on this instance, so
	 * writes through one model don't interleave. Failures are logged and the caller is not told.
	 */
	protected synchronized void protectedWriteToFile(final byte[] buffer, final String localFullPath) {
        File file = new File(localFullPath);
        if (!file.exists()) {
			if (!file.getParentFile().exists()) {
				if(!file.getParentFile().mkdirs()){
					Logger.logError("create localPath error:"+localFullPath);
					return;
				}
			}
			try {
				if(!file.createNewFile()){
					Logger.logError("file createNewFile error! filepath="+file.toString());
					return;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				Logger.logError("file createNewFile error! filepath="+file.toString());
				return;
			}
		}

	
		
		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(localFullPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.logError("FileOutputStream error! localFullPath="+localFullPath);
			return;
		}
		try {
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.logError("fileOutputStream.write error! ");
		}finally{
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.logError("fileOutputStream.close error!");
			}
		}

	}
	
	/**
	 * Maps old JSON key names to current field names for reading only; saving always writes
	 * current names.
	 */
	private HashMap mOldNewFieldsMap = new HashMap();
	protected void addRenameField(String oldName,String newName){
		mOldNewFieldsMap.put(oldName, newName);
	}
	
	 /**
	  * True for strings made only of ASCII digits, the empty string included: "12" passes, while
	  * "-1" and "1.5" do not.
	  */
	 public static boolean isNumeric(String str){ 
	    Pattern pattern = Pattern.compile("[0-9]*"); 
	    return pattern.matcher(str).matches(); 
	 } 
	 
	 /**
	  * Trims str and removes one surrounding pair of double quotes, so a quoted ab becomes ab;
	  * null or blank input gives an empty string.
	  */
	 public static String toStr( String str){ 
		 if(str==null || str.trim().length()==0){
			 return "";
		 }
		String trimstr = str.trim();
		if("\"".equals(trimstr.charAt(0)+"")&&
			"\"".equals(trimstr.charAt(trimstr.length()-1)+"")
				){
			trimstr = trimstr.substring(1,trimstr.length()-1);
		}
		return trimstr;
	 } 
}
