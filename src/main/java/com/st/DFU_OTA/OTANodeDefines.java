/*
 * Holds the UUIDs of the DFU OTA service and its four characteristics, each paired with a readable
 * name. Static blocks fill one map per class. The lookup methods query these maps, and
 * DFU_OTAService.isServiceAvailable uses the characteristic map's key set as the characteristics a
 * node must expose.
 */
package com.st.DFU_OTA;

import java.util.HashMap;
import java.util.UUID;

public class OTANodeDefines {
	
	public static class Characteristics {
		private final static String DFU_OTA_IMAGE_STR = "Available Flash (LB and UB) Characteristic";
		private final static String DFU_OTA_NEW_IMAGE_STR = "Start and size of new image Characteristic";
		private final static String DFU_OTA_NEW_IMAGE_TU_CONTENT_STR = "Image sequence to content Characteristic";
		private final static String DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM_STR = "Next image sequence to send Characteristic";
		
		/**
		 * Keyed by UUID; its key set is the list of required characteristics.
		 */
		private static final HashMap<UUID, String > mapOTAChars = new HashMap<UUID, String>();

		public static final UUID DFU_OTA_IMAGE = UUID.fromString("122e8cc0-8508-11e3-baa7-0800200c9a66");
		public static final UUID DFU_OTA_NEW_IMAGE = UUID.fromString("210f99f0-8508-11e3-baa7-0800200c9a66");
		public static final UUID DFU_OTA_NEW_IMAGE_TU_CONTENT = UUID.fromString("2691aa80-8508-11e3-baa7-0800200c9a66");
		public static final UUID DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM = UUID.fromString("2bdc5760-8508-11e3-baa7-0800200c9a66");
		    
		
		static 
		{
			mapOTAChars.put(DFU_OTA_IMAGE, DFU_OTA_IMAGE_STR);		
			mapOTAChars.put(DFU_OTA_NEW_IMAGE, DFU_OTA_NEW_IMAGE_STR);
			mapOTAChars.put(DFU_OTA_NEW_IMAGE_TU_CONTENT, DFU_OTA_NEW_IMAGE_TU_CONTENT_STR);
			mapOTAChars.put(DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM, DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM_STR);								    	       
		}
		
		/**
		 * UUID.fromString throws IllegalArgumentException on a malformed string; a valid but
		 * unknown UUID returns null.
		 */
		public static String lookup(String uuid)
		{
			return mapOTAChars.get(UUID.fromString(uuid));
		}
		
		public static String lookup(UUID uuid)
		{
			return mapOTAChars.get(uuid);
		}
		
		/**
		 * Returns the map itself, not a copy, so a caller's changes alter lookups and the
		 * availability check.
		 */
		public static HashMap<UUID,String> getMapOTAChars() {
			return mapOTAChars;
		}
	}
	
	public static class Services {
		private final static String DFU_OTA_STR = "DFU OTA BLE Service";
		
		private static final HashMap<UUID, String > mapServices = new HashMap<UUID, String>();
		public static final UUID DFU_OTA = UUID.fromString("8a97f7c0-8506-11e3-baa7-0800200c9a66");
		
		static 
		{
			mapServices.put(DFU_OTA, DFU_OTA_STR);
		}
		
		/**
		 * Follows the same rules as Characteristics.lookup.
		 */
		public static String lookup(String uuid)
		{
			return mapServices.get(UUID.fromString(uuid));
		}
		
		public static String lookup(UUID uuid)
		{
			return mapServices.get(uuid);
		}
		
		/**
		 * Returns the live map, as getMapOTAChars does.
		 */
		public static HashMap<UUID,String> getOTAServices() {
			return mapServices;
		}

	}
}
