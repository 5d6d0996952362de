package ru.quadatec.food_up;

public class ApplicationConstants {
    /**
     * Also forms the API path segment, so changing it moves the registration endpoint.
     */
    final static String APP_VERSION = "1.04";

    // The project number of the Google Project
    final static String GOOGLE_PROJ_ID = "YOUR_GCM_SENDER_ID";
    // Device registration endpoint for notifications
    final static String APP_SERVER_URL = "https://food-up.example/api/"+APP_VERSION+"/notification.regDevice.php";
    final static String MSG_KEY = "m";
}
