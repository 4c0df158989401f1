/*
 * Maps numeric role and grade codes to Chinese display labels; any code outside a known range maps
 * to the "unselected" label.
 */
package com.cyvorio.ocr.service;

public class DisplayLabels {

    /**
     * 返回角色名字(未选择，家长，学生，老师)
     */
    public static String getRoleName(int role) {
        // 0 to 3 map to unselected, parent, student and teacher; for example role 5 gets the
        // unselected label.
        switch (role) {
            case 0:
                return "未选择";
            case 1:
                return "家长";
            case 2:
                return "学生";
            case 3:
                return "老师";
        }
        return "未选择";
    }


    /**
     * 返回年级名字(未选择, 一年级, 二年级...)
     */
    public static String getGradeName(int gradeId) {
        // 1 to 6 map to grades one through six; 0, 7 or a negative id gets the unselected label.
        switch (gradeId) {
            case 0:
                return "未选择";
            case 1:
                return "一年级";
            case 2:
                return "二年级";
            case 3:
                return "三年级";
            case 4:
                return "四年级";
            case 5:
                return "五年级";
            case 6:
                return "六年级";
        }
        return "未选择";
    }
}
