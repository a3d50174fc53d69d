package it.weltenex.elise.utility;

public class Constants {


    public interface ACTION {
        public static String STARTFOREGROUND_LOCATION_ACTION = "it.weltenex.elise.action.location.startforeground";
        public static String STARTFOREGROUND_READBUFFER_ACTION = "it.weltenex.elise.action.buffer.startforeground";
        public static String STARTFOREGROUND_READSENSOR_ACTION = "it.weltenex.elise.action.sensor.startforeground";
        public static String STARTFOREGROUND_UNSENTPOSDATA_ACTION = "it.weltenex.elise.action.unsentposdata.startforeground";
        public static String STOPFOREGROUND_ACTION = "it.weltenex.elise.action.stopforeground";

    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE_LOCATION = 101;
        public static int FOREGROUND_SERVICE_SENSOR = 102;
        public static int FOREGROUND_SERVICE_BUFFER = 103;
        public static int FOREGROUND_SERVICE_UNSENT = 104;
    }


    /**
     * ACTIVITY RECOGNITION
     */

    public interface METRICS {
        public static int MAX_CONSECUTIVE = 2; // Massimo numero di valore uguale consecutivo di Confidence
        public static int MIN_CONFIDENCE = 50; // soglia minima del valore di Confidence al di sotto della quale
        //non si aggiorna lo stato di Moving dei trip
    }

    public interface ACTIVITY {

        // Identificativi di Activity Recognition da token
        public static final String WALKING_ACTIVITY = "WLK";
        public static final String ON_FOOT_ACTIVITY = "FOT";
        public static final String RUNNING_ACTIVITY = "RNG";
        public static final String TILTING_ACTIVITY = "TLT";
        public static final String STILL_ACTIVITY = "STL";
        public static final String UNKNOWN_ACTIVITY = "UKN";
        public static final String VEHICLE_ACTIVITY = "VHL";
        public static final String BIKING_ACTIVITY = "BKG"; // In Bici

        public static final String WALKING_ACTIVITY_DSC = "Camminando";
        public static final String ON_FOOT_ACTIVITY_DSC = "A Piedi";
        public static final String RUNNING_ACTIVITY_DSC = "Correndo";
        public static final String TILTING_ACTIVITY_DSC = "Tilting";
        public static final String STILL_ACTIVITY_DSC = "Fermo";
        public static final String UNKNOWN_ACTIVITY_DSC = "Non Riconosciuta";
        public static final String VEHICLE_ACTIVITY_DSC = "In Macchina";
        public static final String BIKING_ACTIVITY_DSC = "In Bici";
    }

    /**
     * TRIP STATE
     */

    public interface INTERVAL {
        // Definisce l'intervallo di lettura dell'activity recognition detected activity
        public static final long ACTIVITY_UPDATE_INTERVAL = 45 * 1000; //In milliseconds

        // Definisce l'intervallo di campionamento degli input dalla centralina
        public static final long SENSOR_UPDATE_INTERVAL = 1000 * 60 * 1; //In milliseconds

        public static final long LOCATION_UPDATE_INTERVAL = 1000 * 20 * 1; //In milliseconds

        // Definisce quando chiede al server di verificare lo stato moving del trip
        public static final long COUNTDOWN_ENDTRIP = 60*8*1000; // in milliseconds

        // Definisce dopo quanto tempo chiamare il serivcio di lettura del buffer
        public static final long READBUFFER_UPDATE_INTERVAL =  25 * 1000 ; //In milliseconds

        // Definisce ogni quanto fare la lettura della batteria a bordo del sensore
        public static final long READ_SENSOR_BATTERY_INTERVAL = 1000 * 60 * 6; // milliseconds

        // Definisce ogni quanto ricontrollare se ci sono viaggi con PositionData non inviati
        public static final long READ_UNSENT_POSITIONDATA_INTERVAL = 1000 * 60 * 5; // milliseconds
    }

    /**
     * SOGLIE DI INQUINAMENTO
     */

    public interface LEVEL {
        // SOGLIE NO2
        public static final int NO2_THRESHOLD_LOW = 0;
        public static final int NO2_THRESHOLD_MEDIUM = 10;
        public static final int NO2_THRESHOLD_HIGH = 20;
    }

}
