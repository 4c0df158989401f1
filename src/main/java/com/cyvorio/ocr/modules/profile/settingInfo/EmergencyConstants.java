package com.cyvorio.ocr.modules.profile.settingInfo;

public class EmergencyConstants {

    /**
     * Mutable static, so any code can replace the number at runtime.
     */
    public static String emergencyNumber = "119";

}
