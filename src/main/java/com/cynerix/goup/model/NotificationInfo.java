/*
 * Keeps one notification mode (off, vibration, sound or both) for each kind of incoming
 * notification, stored in a map keyed by type. A new instance starts every type at vibration-only,
 * while the copy constructor takes only the entries of another instance. Single entries are set
 * with parseWithType and read with getDBWithType, and byteFromMode turns a mode into a byte code
 * from 0 to 3.
 */
package com.cynerix.goup.model;

import java.util.HashMap;

public class NotificationInfo {
    public enum NotificationType {
        CALLER_ID, SMS, WHATS_APP, WE_CHAT, LINE, QQ, EMAIL, FACEBOOK, TWITTER, SKYPE, OTHERS
    }
    public enum NotificationMode{
        OFF, VIBRATION_ONLY, SOUND_ONLY, VIBRATION_AND_SOUND
    }

    /**
     * OFF gets 0 through the initial value because no case sets it; for example, SOUND_ONLY gives
     * 2. A null mode throws NullPointerException at the switch.
     */
    public static byte byteFromMode(NotificationMode mode){
        byte result = 0;
        switch (mode){
            case VIBRATION_ONLY: result = 1; break;
            case SOUND_ONLY: result = 2; break;
            case VIBRATION_AND_SOUND: result = 3; break;
        }
        return result;
    }

    public HashMap< NotificationType, NotificationMode > notifications = new HashMap<>();
    public NotificationInfo(){
        this.notifications.put(NotificationType.CALLER_ID, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.SMS, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.WHATS_APP, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.WE_CHAT, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.LINE, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.QQ, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.EMAIL, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.FACEBOOK, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.TWITTER, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.SKYPE, NotificationMode.VIBRATION_ONLY);
        this.notifications.put(NotificationType.OTHERS, NotificationMode.VIBRATION_ONLY);
    }

    /**
     * Starts from an empty map rather than the defaults, so a type missing from the source stays
     * missing and reads as OFF.
     */
    public NotificationInfo(NotificationInfo notificationInfo){
        for( NotificationType notificationType : notificationInfo.notifications.keySet() ){
            NotificationMode mode = notificationInfo.notifications.get(notificationType);
            this.notifications.put(notificationType, mode);
        }
    }

    public void parseWithType( NotificationType type, NotificationMode mode ){
        this.notifications.put(type, mode);
    }

    public NotificationMode getDBWithType(NotificationType type){
        NotificationMode mode = this.notifications.get(type);
        // Both an absent type and a stored null value come back as OFF.
        if( mode == null ) mode = NotificationMode.OFF;
        return mode;
    }
}
