/*
 * Pairs one section question with its ViewConfig; serializing an item also requires ViewConfig to
 * be Serializable.
 */
package com.cyvorio.rc.commons.lesson.section;

import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.lesson.SectionListResponse;

import java.io.Serializable;

public class SectionItem implements Serializable {

    public SectionListResponse.SectionQuestion question;

    public ViewConfig info;
}
