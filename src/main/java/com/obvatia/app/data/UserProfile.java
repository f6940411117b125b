/*
 * Holds seven on/off preferences named after the seven ContentTypeEnum constants, read and written
 * through plain getters and setters. Every flag starts true, so a new profile has all of them on
 * until a setter turns one off.
 */
package com.obvatia.app.data;

import java.io.Serializable;

public class UserProfile implements Serializable {
    /**
     * With a fixed serial version, serialized profiles stay readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 3832626162173359411L;
    /**
     * These are primitive booleans, so unlike the boxed flags in the entity classes they can never
     * be null.
     */
    private boolean shareFlag = true;
    private boolean diaryFlag = true;
    private boolean weeklyDiaryFlag = true;
    private boolean questionFlag = true;
    private boolean trackFlag = true;
    private boolean noticeFlag = true;
    private boolean messageFlag = true;

    public boolean isShareFlag() {
        return shareFlag;
    }

    public void setShareFlag(boolean shareFlag) {
        this.shareFlag = shareFlag;
    }

    public boolean isDiaryFlag() {
        return diaryFlag;
    }

    public void setDiaryFlag(boolean diaryFlag) {
        this.diaryFlag = diaryFlag;
    }

    public boolean isWeeklyDiaryFlag() {
        return weeklyDiaryFlag;
    }

    public void setWeeklyDiaryFlag(boolean weeklyDiaryFlag) {
        this.weeklyDiaryFlag = weeklyDiaryFlag;
    }

    public boolean isQuestionFlag() {
        return questionFlag;
    }

    public void setQuestionFlag(boolean questionFlag) {
        this.questionFlag = questionFlag;
    }

    public boolean isTrackFlag() {
        return trackFlag;
    }

    public void setTrackFlag(boolean trackFlag) {
        this.trackFlag = trackFlag;
    }

    public boolean isNoticeFlag() {
        return noticeFlag;
    }

    public void setNoticeFlag(boolean noticeFlag) {
        this.noticeFlag = noticeFlag;
    }

    public boolean isMessageFlag() {
        return messageFlag;
    }

    public void setMessageFlag(boolean messageFlag) {
        this.messageFlag = messageFlag;
    }
}
