/*
 * Plain serializable holder of one changed verdict and the question's fractional box; it has no
 * logic, so callers fill every field themselves.
 */
package com.cyvorio.rc.commons.bean;

import java.io.Serializable;

/**
 * A question whose check result the user changed: the new verdict and the question's box on the
 * page (left, top, right, bottom as fractions of the page width and height), which is what the
 * change request sends to the server.
 */
public class ModifyResultInfo implements Serializable {

    public boolean isWrong;

    public float left;

    public float top;

    public float right;

    public float bottom;
}
