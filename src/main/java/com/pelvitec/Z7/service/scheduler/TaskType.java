package com.pelvitec.Z7.service.scheduler;

/**
 * Task types executable by scheduler.
 */
public enum TaskType {
    SUBMIT_PENDING(50),

    CHECK_EMAIL(40),

    SYNC_SEND_PENDING_CHANGES(90),

    /** Request server resource info */
    RESOURCE_INFO_REQUEST(50),

    CALENDER_UPDATE_WINDOW,

    ATTACHMENT,

    CONTACT_SEARCH(true),

    GET_AVAILABLE_CONNECTORS(90),

    /** Login */
    LOGIN,

    /** Send all contacts to server */
    CONTACT_SEND_ALL,

    /** View data in a given folder **/
    FOLDER_VIEW,

    /** Request logout */
    LOGOUT,

    PENDING_FAILURE,

    TIMEOUT,

    ACCOUNT_PROVISIONED,

    SETTING_SYNC,

    REQUEST_RESOURCE_INFO,

    REQUEST_RESOURCE_DATA,

    /** Check for new version */
    CHECK_FOR_UPGRADE(false),

    /** Data refresh request */
    REFRESH_DATA,

    /** Send an update profile message */
    SEND_UPDATE_PROFILE(90, false, false),

    /** Register endpoint */
    REGISTER_ENDPOINT,

    LOOKUP_SERVICE,

    NACK_DETAILS,

    ADD_ISP_SERVER,

    /** Send marketing mail to server **/
    SEND_MARKETING_MAIL(false),

    /** Validate Server URL **/
    VALIDATE_URL(false),

    /** ATTACHMENT Download **/
    ATTACHMENT_DOWNLOAD,

    /** ATTACHMENT Download Chunk **/
    ATTACHMENT_DOWNLOAD_CHUNK,

    ATTACHMENT_DOWNLOAD_INFO,

    ATTACHMENT_DOWNLOAD_CANCEL,

    /** ATTACHMENT Upload Chunk **/
    ATTACHMENT_UPLOAD_CHUNK,

    ATTACHMENT_UPLOAD_INFO,

    ATTACHMENT_UPLOAD_CANCEL,

    /** ATTACHMENT Upload */
    ATTACHMENT_UPLOAD,

    /** Download Mail Bodies */
    DOWNLOAD_MAIL_BODY,

    /** Handle Display settings */
    SETTING_DISPLAY,

    PENDING_MOVE(true, true),

    PENDING_CHANGE(true, true),

    PENDING_DELETE(true, true),

    PENDING_ADD(true, true),

    PRUNE_DATA(true),

    /** Download more of an upgrade package */
    DOWNLOAD_NEXT_UPGRADE_PIECE(false),

    SCHEDULED_UPGRADE_CHECK,

    /** Handle Contact Added/Changed/Deleted */
    HANDLE_CONTACT_CHANGE(true),

    /** Handle Calendar Added/Changed/Deleted */
    HANDLE_CALENDAR_CHANGE(true),

    /** Handle meeting request accept/decline/tentative */
    HANDLE_MEETING_REQUEST_ACTION(true),

    /** Roll logs **/
    ROLL_LOGS,

    /** Activate a service **/
    ACTIVATE_SERVICE(true),

    EXTERNAL_SCHEDULER,

    /** Start the process of synchronizing data */
    START_PROCESS_SYNC_DATA,

    /** Notify upload observers that an item as been uploaded **/
    NOTIFY_UPLOAD_OBSERVERS_UPLOADED,

    /** Notify download observers that an item as been DOWLOADED **/
    NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED,

    /** Process an item sync operation */
    PROCESS_SYNC_ITEM,

    /** End the process of synchronizing data */
    END_PROCESS_SYNC_DATA,

    /** Remove an account */
    REMOVE_ACCOUNT,

    /** Log System Information */
    LOG_SYSTEM_INFORMATION,

    CLEAR_ATTACHMENTS_IN_PROGRESS,

    SUBSCRIBE_FEED,

    UNSUBSCRIBE_FEED,

    PRUNE_FEED_ITEMS,

    SEARCH_FEED,

    PING_REGISTER(false),

    /** UnRegister for Ping **/
    PING_UNREGISTER(false),

    RUNNABLE_TASK,

    /** EAS specific task to validate account */
    EAS_VALIDATE_ACCOUNT(false),

    /** EAS specific task for folder syncs */
    EAS_FOLDER_SYNC(false),

    /** EAS specific task for content syncs */
    EAS_SYNC_CONTENT(false),

    /** EAS specific task for downloading policies */
    EAS_DOWNLOAD_POLICIES(false),

    /** EAS specific task for acknowledging policies received on handset */
    EAS_ACKNOWLEDGE_POLICIES(false),

    /** EAS specific task for send email */
    EAS_SEND_EMAIL(true),

    /** EAS specific task for Fetch */
    EAS_FETCH_ITEM(false),

    EAS_SIMPLE_TASK,

    EAS_CHAINED_TASK,

    EAS_GAL_TASK;

    /** Task priority */
    public int     priority;

    boolean        allowRetry;

    boolean        needsConnection;

    /**
     * Types that give no arguments get priority 100, allow retry and do not need a connection.
     */
    TaskType() {
        this(100, true, false);
    }

    /**
     * The flag sets allowRetry while the priority stays 100; for example, CHECK_FOR_UPGRADE(false)
     * gives 100, no retry and no connection needed.
     */
    TaskType(boolean btry) {
        this(100, btry, false);
    }

    TaskType(boolean btry, boolean needsConnection) {
        this(100, btry, needsConnection);
    }

    /**
     * An integer sets only the priority, so CHECK_EMAIL(40) has priority 40, allows retry and
     * needs no connection.
     */
    TaskType(int prior) {
        this(prior, true, false);
    }

    /**
     * Task.compareWith sorts lower values first, so CHECK_EMAIL at 40 is ordered before
     * SUBMIT_PENDING at 50 and before all the types at 100.
     */
    TaskType(int prior, boolean btry, boolean needsConnection) {
        this.priority = prior;
        this.allowRetry = btry;
        this.needsConnection = needsConnection;
    }
}
