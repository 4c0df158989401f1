package com.cyvorio.ocr.modules.profile.settingInfo;

public class EmergencyConstants {

    /**
     * Mutable static, so any code can replace the version at runtime.
     */
    public static String baseCityListVersion = "119";

}
