/*
 * A lazily created singleton holding groups of UI feature switches for components, adding files,
 * binder settings, meetings, sharing, and local meeting start options. Each group is an inner
 * class instance created together with the configuration. The getters return those live objects,
 * so callers change a switch by writing its public field, and every later reader of the singleton
 * sees the change. Fields marked private inside a group can be read or written only from within
 * this outer class. The local meeting flags are protected and are changed as a unit through
 * setMeetLocalFlags.
 */
package com.belrazo.binder;

public class MXUIFeatureCustomizeConfigure
{
    /**
     * A non-static inner class, so each instance is tied to an enclosing configuration; the
     * getters hand out the instances built with the singleton.
     */
    public class ComponentFlags
    {
        public boolean filesEnabled = true;
        public boolean todoEnabled = true;
        public boolean meetEnabled = true;
        private boolean inviteTeamMembersEnabled = false;
        public boolean searchInBinderEnabled = true;
        public boolean bindersSettingEnabled = true;
        public boolean isTabletEnabled = false;
    }
    
    public class AddFileFlags
    {
        public boolean noteEnabled = true;
        public boolean whiteBoardEnabled = true;
        public boolean galleryEnabled= true;
        public boolean cameraEnabled= true;
        public boolean webClipEnabled = true;
        public boolean binderPageEnabled = true;
        public boolean localSDCardEnabled =  true;
        public boolean moreEnabled = true;
        private boolean desktopRemote = false;
        public boolean addFileEnabled = true;
    }
    
    public class BinderSettingFlags
    {
        public boolean binderEmailAddressEnabled = true;
        private String binderEmailSuffix = "mailhost.example";
    }
    
    public class MeetFlags
    {
        public boolean telephonyEnabled = true;
        public boolean voiceIPEnabled = true;
        public boolean videoEnabled = true;
        public boolean shareScreenEnabled = true;
        public boolean shareDocumentEnabled = true;    
        public boolean meetRecordingEnabled = true;
        
        private boolean scheduleMeetEnabled = false;
        
        public boolean autoJoinVOIP = true;
        
        public boolean inviteParticipants = true;
        public boolean inviteForAttendee =true;
        public boolean inviteViaSMS = true;
        private boolean inviteViaEmail = true;
        public boolean meetLinkEnabled = true;
        public boolean enableAnnotateOfPartcipants = true;
        public boolean hasParticipantsList = true;
        
    }
    
    public class ShareFlags
    {
        public boolean publicLinkEnabled = true;
        public boolean openInEnabled = true;
        public boolean saveToCameraRollsEnabled = true;
    }

    /**
     * Values copied in by setMeetLocalFlags; isLocalFlagSetting starts false while both auto-start
     * flags start true.
     */
    protected class MeetLocalFlags
    {
        public boolean isLocalFlagSetting = false;
        public boolean autoStartAudio = true;
        public boolean autoStartDS = true;
    }

    private ComponentFlags componentFlags = new ComponentFlags();
    private AddFileFlags addFileFlags = new AddFileFlags();
    private MeetFlags meetFlags = new MeetFlags();
    private ShareFlags shareFlags = new ShareFlags();
    private BinderSettingFlags binderSettingFlags = new BinderSettingFlags();
    protected MeetLocalFlags meetLocalFlags = new MeetLocalFlags();

    public MeetFlags getMeetFlags()
    {
        return meetFlags;
    }
    
    public ComponentFlags getComponentFlags()
    {
        return componentFlags;
    }
    
    public AddFileFlags getAddFileFlags()
    {
        return addFileFlags;
    }

    public ShareFlags getShareFlags()
    {
        return shareFlags;
    }

    public BinderSettingFlags getBinderSettingFlags()
    {
        return binderSettingFlags;
    }

    protected MeetLocalFlags getMeetLocalFlags()
    {
        return meetLocalFlags;
    }
    
    /**
     * Created by the first getInstance call and then returned by every later call.
     */
    private static MXUIFeatureCustomizeConfigure INSTANCE;
    
    public static MXUIFeatureCustomizeConfigure getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new MXUIFeatureCustomizeConfigure();
        }
        return INSTANCE;
    }
    
    /**
     * Overwrites the fields of the same MeetLocalFlags object, so any reference obtained earlier
     * sees the new values.
     */
    public void setMeetLocalFlags(boolean isLocalFlagSetting,boolean autoStartAudio,boolean autoStartDS)
    {
        meetLocalFlags.isLocalFlagSetting = isLocalFlagSetting;
        meetLocalFlags.autoStartAudio = autoStartAudio;
        meetLocalFlags.autoStartDS = autoStartDS;
    }
}
