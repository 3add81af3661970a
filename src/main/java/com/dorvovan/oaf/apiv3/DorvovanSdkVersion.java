/*
 * Reports a fixed SDK version string and keeps a JSON file that pairs package names with SDK
 * version strings. DorvovanPackageUtil reads the file into a list of SmartSDKInfo entries and
 * rewrites the whole file on each update: writeSdkInfo rereads the list, drops the entry with the
 * same package name, appends the new one and writes all entries back. Both nested types are inner
 * classes, so each needs an enclosing DorvovanSdkVersion instance.
 */
package com.dorvovan.oaf.apiv3;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dorvovan.common.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class DorvovanSdkVersion {
    /**
     * SDK版本号.
     */
    private static  final String SdkVersion = "3.04.001";

    public DorvovanSdkVersion() {
    }

    public String getSdkVersion(){
        return SdkVersion;
    }

    public DorvovanSdkVersion.DorvovanPackageUtil getDorvovanPackageUtil(){
        // Each call creates a new utility object. The only state that instances share is the file
        // on disk.
        return new DorvovanSdkVersion.DorvovanPackageUtil();
    }

    /**
     * Reads and rewrites a JSON object whose "SmartSDKInfo" array holds entries with packageName,
     * sdkVersion and the optional rfu1 and rfu2. This is an inner class, so it needs an enclosing
     * DorvovanSdkVersion; getDorvovanPackageUtil supplies one.
     */
    public class DorvovanPackageUtil{

        private final String SmartSDKInfo ="SmartSDKInfo";
        private final  String pName = "packageName";
        private final  String sVersion = "sdkVersion";
        private final  String rfu1 = "rfu1";
        private final  String rfu2 = "rfu2";
        /**
         * It is assigned only here, so every read and write uses the same file.
         */
        private  String path = "/private/config/DorvovanSmartSDKInfo.txt";

        public List<SmartSDKInfo> getInfosList() {
            File file = new File(path);
            // A missing file gives null, not an empty list. writeSdkInfo treats null and an empty
            // list the same way.
            if(!file.exists()){
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                // The buffer size comes from available(), and the file is read in a single call.
                // The returned count is only logged.
                int len = in.available();
                byte[] bts = new byte[len];
                int size = in.read(bts);
                LogUtils.debug("len="+size);
                String str = new String(bts);
                StringReader stringReader = new StringReader(str);
                JsonReader reader = new JsonReader(stringReader);
                ArrayList<SmartSDKInfo> list = new ArrayList<>();
                // The top level must be a JSON object. Keys other than the entry array are skipped
                // by the else branch below.
                reader.beginObject();
                while (reader.hasNext()){
                    String name = reader.nextName();
                    if(SmartSDKInfo.equals(name)){
                        reader.beginArray();
                        try {
                            while (reader.hasNext()){
                            reader.beginObject();
                                SmartSDKInfo Info = new SmartSDKInfo();
                                // Unknown keys inside an entry are skipped, so entries with extra
                                // fields still load.
                                while (reader.hasNext()){
                                    name = reader.nextName();
                                    if(pName.equals(name)){
                                        Info.setpName(reader.nextString());
                                    }else if(sVersion.equals(name)){
                                        Info.setsVersion(reader.nextString());
                                    }else if(rfu1.equals(name)){
                                        Info.setRfu1(reader.nextString());
                                    }else if(rfu2.equals(name)){
                                        Info.setRfu2(reader.nextString());
                                    }else {
                                        reader.skipValue();
                                    }
                                }
                                // An entry is added even if packageName or sdkVersion was absent;
                                // the missing fields stay null.
                                list.add(Info);
                            reader.endObject();
                            }
                        }catch (IllegalStateException e){
                            LogUtils.error("read error");
                            // Reading stops here and the entries read so far are returned.
                            reader.close();
                            return list;
                        }

                        reader.endArray();
                    }else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                reader.close();
                return list;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        public void writeSdkInfo(SmartSDKInfo info){
            // A package name and a version are both required; without them nothing is written and
            // the caller is not told.
            if(info == null || TextUtils.isEmpty(info.getpName()) || TextUtils.isEmpty(info.getsVersion())){
                LogUtils.error("parameter error");
                return;
            }
            // The list is reread from disk on every write, so the last writer's full list replaces
            // the file.
            List<SmartSDKInfo> infosList = getInfosList();
            if(infosList == null || infosList.size() == 0){
                infosList = new ArrayList<>();
            }else {
                // Only the first entry with a matching package name is removed. The break right
                // after remove stops the for-each loop before its iterator advances over the
                // changed list.
                for(SmartSDKInfo _info:infosList){
                    if(info.getpName().equals(_info.getpName())){
                        infosList.remove(_info);
                        break;
                    }
                }
            }

            // The updated package moves to the end. Example: the file holds [A 1.0, B 2.0];
            // writing A 1.1 gives [B 2.0, A 1.1].
            infosList.add(info);
            LogUtils.debug("info list size:{}",infosList.size());
            FileOutputStream out = null;
            try {
                LogUtils.debug("path:{}",path);
                File file = new File(path);
                // The file is always recreated empty before the new content is written.
                if(file.exists()){
                    LogUtils.debug("file delete:{}",file.delete());
                    LogUtils.debug("file create:{}",file.createNewFile());
                }else {
                    LogUtils.debug("file create2:{}",file.createNewFile());
                }
                out = new FileOutputStream(file);
                // The writer encodes as UTF-8 and buffers through an OutputStreamWriter.
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                writer.beginObject();
                writer.name(SmartSDKInfo);
                writer.beginArray();
                for(int i=0;i<infosList.size();i++){
                    writer.beginObject();
                    SmartSDKInfo _info = infosList.get(i);
                    writer.name(pName).value(_info.getpName());
                    writer.name(sVersion).value(_info.getsVersion());
                    // Empty rfu values are left out, so reading the file back yields null for them
                    // rather than an empty string.
                    if(!TextUtils.isEmpty(_info.getRfu1())){
                        writer.name(rfu1).value(_info.getRfu1());
                    }
                    if(!TextUtils.isEmpty(_info.getRfu2())){
                        writer.name(rfu2).value(_info.getRfu2());
                    }
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
                // The flush is needed because the finally block closes only the raw stream, not
                // the writer. Without it, characters still buffered in the writer would be lost.
                writer.flush();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                if(out != null){
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    /**
     * Holds one file entry. This is an inner class, so instances need an enclosing DorvovanSdkVersion
     * (outer.new SmartSDKInfo()).
     */
    public class SmartSDKInfo{
        /**
         * Filled from the JSON keys packageName, sdkVersion, rfu1 and rfu2.
         */
        private String pName;
        private String sVersion;
        private String rfu1;
        private String rfu2;

        public String getpName() {
            return pName;
        }

        public String getsVersion() {
            return sVersion;
        }

        public String getRfu1() {
            return rfu1;
        }

        public String getRfu2() {
            return rfu2;
        }

        public void setpName(String pName) {
            this.pName = pName;
        }

        public void setsVersion(String sVersion) {
            this.sVersion = sVersion;
        }

        public void setRfu1(String rfu1) {
            this.rfu1 = rfu1;
        }

        public void setRfu2(String rfu2) {
            this.rfu2 = rfu2;
        }
    }
}
