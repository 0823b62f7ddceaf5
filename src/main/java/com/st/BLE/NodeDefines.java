package com.st.BLE;

import java.util.HashMap;
import java.util.UUID;

/**
 * Static lookup tables from standard 16-bit Bluetooth UUIDs, expanded with the base UUID, to
 * display names.
 */
public class NodeDefines {

    /**
     * Define all the UUID and characteristic used in our Node implementation
     */
    public static class Characteristics {

        /** Description used for the Client Charac config descriptor characteristic uuid */
        private static final String CLIENT_CONFIG_STR = "Client Configuration";
        /** Description used for the Battery Charac characteristic uuid */
        private static final String BATTERY_STR = "Battery Characteristic";


        private static final String CONNECTION_PARAM_STR = "Connection Parameters Characteristic";

        /**
         * UUIDs and description map
         */
        private static final HashMap<UUID, String> mapCharacteristics = new HashMap<UUID, String>();

        public static final UUID BATTERY = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
        public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        public static final UUID CONNECTION_PARAM = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");


        static {


            mapCharacteristics.put(CLIENT_CONFIG, CLIENT_CONFIG_STR);
            mapCharacteristics.put(BATTERY, BATTERY_STR);
            mapCharacteristics.put(CONNECTION_PARAM, CONNECTION_PARAM_STR);

        }

        /**
         * Return the name associated with the UUID
         * @param uuidString UUID
         * @return name of the characteristic related to the UUID
         */
        public static String lookup(String uuidString) {
            // UUID.fromString throws IllegalArgumentException on a malformed string. Parsing
            // ignores hex letter case, and an unknown UUID returns null.
            return mapCharacteristics.get(UUID.fromString(uuidString));
        }

        /**
         * Return the name associated with the UUID
         * @param uuid UUID
         * @return name of the characteristic related to the UUID
         */
        public static String lookup(UUID uuid) {
            return mapCharacteristics.get(uuid);
        }

        /**
         * Return the map of the known characteristics
         * @return map list [UUID - characteristic name]
         */
        public static HashMap<UUID, String> getMapCharacteristics() {
            // Returns the live map itself, so changes made by a caller affect later lookups.
            return mapCharacteristics;
        }
    }

    /**
     * Define all the UUID and Services used in our Node implementation
     */
    public static class Services {

        /** Description used for the Device information Service */
        private static final String DEVICE_INFO_STR = "Device Information Service";

        /**
         * UUIDs and description map
         */
        private static final HashMap<UUID, String> mapServices = new HashMap<UUID, String>();

        public static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

        static {
            mapServices.put(DEVICE_INFO, DEVICE_INFO_STR);

        }

        /**
         * Return the name associated with the UUID
         * @param uuidString UUID
         * @return name of the services related to the UUID
         */
        public static String lookup(String uuidString) {
            return mapServices.get(UUID.fromString(uuidString));
        }

        /**
         * Return the name associated with the UUID
         * @param uuid UUID
         * @return name of the services related to the UUID
         */
        public static String lookup(UUID uuid) {
            return mapServices.get(uuid);
        }

        /**
         * Return the map of the known services
         * @return map list [UUID - service name]
         */
        public static HashMap<UUID, String> getMapServices() {
            // Returns the live map itself, so changes made by a caller affect later lookups.
            return mapServices;
        }
    }

}
