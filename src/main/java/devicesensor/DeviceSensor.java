/*
 * Loads config.json, parses it with Moshi into ConfigModel, checks the baud rate, then builds a
 * MainAPI and polls the configured devices in turn forever. Each poll sends a "get" call carrying
 * the device's imei, times it with the wall clock, and prints either the returned data or the
 * error code. Between polls it sleeps for the device's wait and then the global sleep. Load, parse
 * and baud failures print a red message and exit with status 1.
 */
package devicesensor;

import com.combros.MainAPI;
import com.combros.models.ResultModel;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceSensor {

    /**
     * ANSI escape codes for reset and bold colors; messages start with P_RESET so a color from an
     * earlier line does not carry over.
     */
    static final String P_RESET = "\u001B[0m";
    static final String P_RED = "\u001B[31;1m";
    static final String P_YELLOW = "\u001B[33;1m";
    static final String P_GREEN = "\u001B[32;1m";

    /**
     * Built once and shared; the adapter maps JSON keys onto ConfigModel fields by field name.
     */
    final static  Moshi moshi = new Moshi.Builder().build();
    final static JsonAdapter<ConfigModel> jsonAdapter = moshi.adapter(ConfigModel.class);
    
    public static void main(String[] args) {
        String configFileContent = "";
        ConfigModel configModel = null;
        ResultModel resultModel;
        Map<String, Object> getData;
        long startTime = 0;
        long resTime = 0;
        System.out.println(P_RESET + ">> Start");
        
        System.out.println(P_RESET + ">> Config file loading ...");
        try {
            // Resolved against the working directory and decoded with the platform default
            // charset.
            configFileContent = new String(Files.readAllBytes(Paths.get("config.json")));
        }catch(IOException e){
            System.out.println(P_RESET + ">> " + P_RED + "Config file load fail");
            System.exit(1);
        }
        System.out.println(P_RESET + ">> Config file load done");
        
        try {
            // A JSON null literal yields null here rather than an exception, which the null check
            // below reports.
            configModel = jsonAdapter.fromJson(configFileContent);
        }catch(IOException ex){
            System.out.println(P_RESET + ">> " + P_RED + "Config file parse json fail");
            System.exit(1);
        }
        System.out.println(P_RESET + ">> Hardware init ...");
        MainAPI mainAPI;
        if(configModel != null){
            // Only 9600, 19200 and 115200 pass; anything else, including 0 from a missing baud
            // key, exits.
            if(configModel.baud != 9600 && configModel.baud != 115200 && configModel.baud != 19200){
                System.out.println(P_RESET + ">> " + P_RED + "Baud not valid");
                System.exit(1);
            }
            
            mainAPI = new MainAPI(null, configModel.baud, configModel.timeout);
            System.out.println(P_RESET + ">> Hardware init ok"); 
            System.out.println(P_RESET + ">> Setup done, run test");
            // The JSON must contain a devices array, since this call is made on the list directly.
            if(!configModel.devices.isEmpty()){
                // Cycle through the devices endlessly, wrapping back to the first one
                for(int i = 0; true; i = (i + 1 < configModel.devices.size()) ? i + 1 : 0){
                    System.out.println(P_RESET + ">> " + P_GREEN + configModel.devices.get(i).name + "[" + configModel.devices.get(i).imei + "]");

                    // A fresh map per poll carries only this device's imei.
                    getData = new HashMap<>();
                    getData.put("imei", configModel.devices.get(i).imei);

                    // Wall-clock timing around the blocking call, e.g. start 1000 and end 1250
                    // prints 250ms.
                    startTime = System.currentTimeMillis();

                    resultModel = mainAPI.callHardware("get", getData);

                    resTime = System.currentTimeMillis() - startTime;

                    // Error 0 means success; any other value is printed as the failure code
                    // together with whatever data came back.
                    if(resultModel.error == 0){
                        System.out.println(P_RESET + resultModel.data);
                        System.out.println(P_RESET + ">> " + P_GREEN + "Response Time: " + resTime + "ms");                    
                    }else{
                        System.out.println(P_RESET + ">> " + P_RED + "Get fail: " + resultModel.error);
                        System.out.println(P_RESET + ">> " + P_RED + "Response Time: " + resTime + "ms");
                        System.out.println(P_RED+" Data: " + resultModel.data);
                    }

                    try {
                        // Per-device pause in milliseconds; an interrupt is only logged and
                        // polling continues.
                        Thread.sleep(configModel.devices.get(i).wait);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(DeviceSensor.class.getName()).log(Level.SEVERE, null, ex);
                    }  
                    // Extra pause after every device, skipped when the configured value is 0.
                    if (configModel.sleep != 0){
                        try {
                            Thread.sleep(configModel.sleep);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(DeviceSensor.class.getName()).log(Level.SEVERE, null, ex);
                        }   
                    }
                }            
            }else{
               System.out.println(P_RESET + ">> " + P_RED + "Not found device for test"); 
            }
        }else{
            System.out.println(P_RESET + ">> " + P_RED + "Not found config data");
        }
        // Reached only when the config is null or the device list is empty, since the polling loop
        // never ends, so the process ends with status 1.
        System.exit(1);
    }
    
}
