package com.cyvorio.rc.ocr.bean;

import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.CorrectRecord;

/**
 * A check-record row of the list.
 */
public class RecordItem extends ListItem<CorrectRecord> {

    @Override
    public int getType() {
        return 1002;
    }
}
