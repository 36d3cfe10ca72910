/*
 * Defines the packet header of a binary device protocol and the table of message types it can
 * carry. MessageType converts between its constants and the numeric ids used on the wire, and
 * builds the matching Message object for a type, either wrapping a payload object or parsing raw
 * payload bytes. Frame, FrameAddress and Header form an inheritance chain in which each put and
 * get first calls its parent's version, so a Header is encoded as the 8 frame bytes, then 16
 * address bytes, then 12 bytes of its own, 36 in total. The Header's type field links the two
 * halves: decoding reads it as an unsigned short and maps it back through MessageType.valueOf.
 */
package com.qualeno.core.structle;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Every member is static or nested, so the class serves only as a namespace; the annotation
 * suppresses unused-member warnings for the class and all of its nested types.
 */
@SuppressWarnings("unused")
public class Protocol {

    /**
     * Private so Protocol itself is never instantiated; callers reach the nested types and the
     * version constants through the class name.
     */
    private Protocol() {
    }

    /**
     * The wire values come from the explicit switches in toInteger and valueOf, not from
     * ordinal(), so a constant's place in this list does not change what it encodes to. Adding a
     * type means adding matching cases to toInteger, valueOf and createMessage; if the first two
     * disagree, a constant would encode to an id that decodes to another constant or to null.
     */
    public enum MessageType {
        /**
         * The trailing numbers are the ids toInteger returns for each constant; numbering starts
         * at 1, and 0 belongs to no constant.
         */
        DEVICE_SET_SITE, //1
        DEVICE_GET_SERVICE, //2
        DEVICE_STATE_SERVICE, //3
        DEVICE_GET_TIME, //4
        DEVICE_SET_TIME, //5
        DEVICE_STATE_TIME, //6
        DEVICE_GET_RESET_SWITCH, //7
        DEVICE_STATE_RESET_SWITCH, //8
        DEVICE_GET_DUMMY_LOAD, //9
        DEVICE_SET_DUMMY_LOAD, //10
        DEVICE_STATE_DUMMY_LOAD, //11
        DEVICE_GET_HOST_INFO, //12
        DEVICE_STATE_HOST_INFO, //13
        DEVICE_GET_HOST_FIRMWARE, //14
        DEVICE_STATE_HOST_FIRMWARE, //15
        DEVICE_GET_WIFI_INFO, //16
        DEVICE_STATE_WIFI_INFO, //17
        DEVICE_GET_WIFI_FIRMWARE, //18
        DEVICE_STATE_WIFI_FIRMWARE, //19
        DEVICE_GET_POWER, //20
        DEVICE_SET_POWER, //21
        DEVICE_STATE_POWER, //22
        DEVICE_GET_LABEL, //23
        DEVICE_SET_LABEL, //24
        DEVICE_STATE_LABEL, //25
        DEVICE_GET_TAGS, //26
        DEVICE_SET_TAGS, //27
        DEVICE_STATE_TAGS, //28
        DEVICE_GET_TAG_LABELS, //29
        DEVICE_SET_TAG_LABELS, //30
        DEVICE_STATE_TAG_LABELS, //31
        DEVICE_GET_VERSION, //32
        DEVICE_STATE_VERSION, //33
        DEVICE_GET_INFO, //34
        DEVICE_STATE_INFO, //35
        DEVICE_GET_MCU_RAIL_VOLTAGE, //36
        DEVICE_STATE_MCU_RAIL_VOLTAGE, //37
        DEVICE_SET_REBOOT, //38
        DEVICE_SET_FACTORY_TEST_MODE, //39
        DEVICE_DISABLE_FACTORY_TEST_MODE, //40
        DEVICE_STATE_FACTORY_TEST_MODE, //41
        DEVICE_STATE_SITE, //42
        DEVICE_STATE_REBOOT, //43
        DEVICE_SET_PAN_GATEWAY, //44
        DEVICE_ACKNOWLEDGEMENT, //45
        DEVICE_SET_FACTORY_RESET, //46
        DEVICE_STATE_FACTORY_RESET, //47
        DEVICE_GET_LOCATION, //48
        DEVICE_SET_LOCATION, //49
        DEVICE_STATE_LOCATION, //50
        DEVICE_GET_GROUP, //51
        DEVICE_SET_GROUP, //52
        DEVICE_STATE_GROUP, //53
        DEVICE_GET_OWNER, //54
        DEVICE_SET_OWNER, //55
        DEVICE_STATE_OWNER, //56
        DEVICE_GET_FACTORY_TEST_MODE, //57
        DEVICE_ECHO_REQUEST, //58
        DEVICE_ECHO_RESPONSE, //59
        DEVICE_GET_STATISTIC, //60
        DEVICE_STATE_STATISTIC, //61
        /**
         * The PURPLE block continues the device numbering directly, taking ids 62 to 79 right
         * after DEVICE_STATE_STATISTIC at 61.
         */
        PURPLE_SET_LOCKED, //62
        PURPLE_GET_LOCKED, //63
        PURPLE_STATE_LOCKED, //64
        PURPLE_SET_FACTORY_RESET_TRIGGER_ALT, //65
        PURPLE_GET_FACTORY_RESET_TRIGGER_ALT, //66
        PURPLE_STATE_FACTORY_RESET_TRIGGER_ALT, //67
        PURPLE_SET_POWER_ON_DEFAULT_COLOR, //68
        PURPLE_GET_POWER_ON_DEFAULT_COLOR, //69
        PURPLE_STATE_POWER_ON_DEFAULT_COLOR, //70
        PURPLE_SET_RESET_COLOR_SEQUENCE_ALT, //71
        PURPLE_GET_RESET_COLOR_SEQUENCE_ALT, //72
        PURPLE_STATE_RESET_COLOR_SEQUENCE_ALT, //73
        PURPLE_SET_NET_FAILURE_LAN_COLOR, //74
        PURPLE_GET_NET_FAILURE_LAN_COLOR, //75
        PURPLE_STATE_NET_FAILURE_LAN_COLOR, //76
        PURPLE_SET_NET_FAILURE_WAN_COLOR, //77
        PURPLE_GET_NET_FAILURE_WAN_COLOR, //78
        PURPLE_STATE_NET_FAILURE_WAN_COLOR, //79
        /**
         * Ids 80 to 89 belong to no constant, so valueOf returns null for them; device-prefixed
         * types resume here at 90 after the PURPLE block.
         */
        DEVICE_GET_POWER_LIMIT_MODE, //90
        DEVICE_SET_POWER_LIMIT_MODE, //91
        DEVICE_STATE_POWER_LIMIT_MODE, //92
        DEVICE_SET_OEM_PAGE_UPDATE, //93
        DEVICE_GET_OEM_PAGE_UPDATE, //94
        DEVICE_STATE_OEM_PAGE_UPDATE, //95
        /**
         * The light group starts its own hundred at 101; ids 96 to 100 are unassigned and decode
         * to null.
         */
        LIGHT_GET, //101
        LIGHT_SET_COLOR, //102
        LIGHT_SET_WAVEFORM, //103
        LIGHT_SET_DIM_ABSOLUTE, //104
        LIGHT_SET_DIM_RELATIVE, //105
        LIGHT_SET_RGBW,//106
        LIGHT_STATE, //107
        LIGHT_GET_RAIL_VOLTAGE, //108
        LIGHT_STATE_RAIL_VOLTAGE, //109
        LIGHT_GET_TEMPERATURE, //110
        LIGHT_STATE_TEMPERATURE, //111
        LIGHT_SET_CALIBRATION_COEFFICIENTS, //112
        LIGHT_SET_SIMPLE_EVENT, //113
        LIGHT_GET_SIMPLE_EVENT, //114
        LIGHT_STATE_SIMPLE_EVENT, //115
        LIGHT_GET_POWER, //116
        LIGHT_SET_POWER, //117
        LIGHT_STATE_POWER, //118
        LIGHT_SET_WAVEFORM_OPTIONAL, //119
        LIGHT_GET_INFRARED, //120
        LIGHT_STATE_INFRARED, //121
        LIGHT_SET_INFRARED, //122
        LIGHT_GET_SHOP_MODE, //123
        LIGHT_STATE_SHOP_MODE, //124
        LIGHT_SET_SHOP_MODE, //125
        LIGHT_GET_RGBW_UNLOCK, //126
        LIGHT_STATE_RGBW_UNLOCK, //127
        LIGHT_SET_RGBW_UNLOCK, //128
        /**
         * WAN ids run from 201 to 211; everything from 129 to 200 has no constant.
         */
        WAN_GET, //201
        WAN_SET, //202
        WAN_STATE, //203
        WAN_GET_AUTH_KEY, //204
        WAN_SET_AUTH_KEY, //205
        WAN_STATE_AUTH_KEY, //206
        WAN_SET_KEEP_ALIVE, //207
        WAN_STATE_KEEP_ALIVE, //208
        WAN_SET_HOST, //209
        WAN_GET_HOST, //210
        WAN_STATE_HOST,//211
        /**
         * WIFI ids start at 301; 212 to 300 are unassigned.
         */
        WIFI_GET, //301
        WIFI_SET, //302
        WIFI_STATE, //303
        WIFI_GET_ACCESS_POINTS, //304
        WIFI_SET_ACCESS_POINT, //305
        WIFI_STATE_ACCESS_POINTS, //306
        WIFI_GET_ACCESS_POINT, //307
        WIFI_STATE_ACCESS_POINT, //308
        WIFI_SET_ACCESS_POINT_BROADCAST, //309
        /**
         * Sensor ids run from 401 to 406.
         */
        SENSOR_GET_AMBIENT_LIGHT, //401
        SENSOR_STATE_AMBIENT_LIGHT, //402
        SENSOR_GET_DIMMER_VOLTAGE, //403
        SENSOR_STATE_DIMMER_VOLTAGE, //404
        SENSOR_GET_POWER_INSTANTANEOUS, //405
        SENSOR_STATE_POWER_INSTANTANEOUS, //406
        /**
         * Multi-zone ids run from 501 to 512, with the extended variants continuing the same range
         * at 510.
         */
        MULTI_ZONE_SET_COLOR_ZONES, //501
        MULTI_ZONE_GET_COLOR_ZONES, //502
        MULTI_ZONE_STATE_ZONE, //503
        MULTI_ZONE_GET_ZONE_COUNT, //504
        MULTI_ZONE_STATE_ZONE_COUNT, //505
        MULTI_ZONE_STATE_MULTI_ZONE, //506
        MULTI_ZONE_GET_EFFECT, //507
        MULTI_ZONE_SET_EFFECT, //508
        MULTI_ZONE_STATE_EFFECT, //509
        MULTI_ZONE_EXTENDED_SET_COLOR_ZONES, //510
        MULTI_ZONE_EXTENDED_GET_COLOR_ZONES, //511
        MULTI_ZONE_EXTENDED_STATE_MULTI_ZONE, //512
        /**
         * HomeKit ids run from 601 to 605.
         */
        HOME_KIT_GET_PAIRING_CODE, //601
        HOME_KIT_STATE_PAIRING_CODE, //602
        HOME_KIT_GET_PAIRING_STATUS, //603
        HOME_KIT_STATE_PAIRING_STATUS, //604
        HOME_KIT_GET_PAIRING_CODE_FACTORY, //605
        /**
         * Tile ids run from 701 to 720; 720 is the largest id in the table, well below 32767, so
         * every id is a positive value when stored in a signed short.
         */
        TILE_GET_DEVICE_CHAIN, //701
        TILE_STATE_DEVICE_CHAIN, //702
        TILE_SET_USER_POSITION, //703
        TILE_GET_STATE1, //704
        TILE_GET_STATE4, //705
        TILE_GET_STATE16, //706
        TILE_GET_STATE64, //707
        TILE_STATE1, //708
        TILE_STATE4, //709
        TILE_STATE16, //710
        TILE_STATE64, //711
        TILE_SET_STATE1, //712
        TILE_SET_STATE4, //713
        TILE_SET_STATE16, //714
        TILE_SET_STATE64, //715
        TILE_COPY_FRAME_BUFFER, //716
        TILE_FILL_FRAME_BUFFER, //717
        TILE_GET_EFFECT, //718
        TILE_SET_EFFECT, //719
        TILE_STATE_EFFECT; //720

        /**
         * Looks the constant up with one case per constant and returns its protocol id, for
         * example LIGHT_STATE gives 107 and TILE_STATE_EFFECT gives 720. valueOf holds the inverse
         * table, so the two switches must be changed together.
         */
        public int toInteger() {
            switch (this) {
                case DEVICE_SET_SITE:
                    return 1;
                case DEVICE_GET_SERVICE:
                    return 2;
                case DEVICE_STATE_SERVICE:
                    return 3;
                case DEVICE_GET_TIME:
                    return 4;
                case DEVICE_SET_TIME:
                    return 5;
                case DEVICE_STATE_TIME:
                    return 6;
                case DEVICE_GET_RESET_SWITCH:
                    return 7;
                case DEVICE_STATE_RESET_SWITCH:
                    return 8;
                case DEVICE_GET_DUMMY_LOAD:
                    return 9;
                case DEVICE_SET_DUMMY_LOAD:
                    return 10;
                case DEVICE_STATE_DUMMY_LOAD:
                    return 11;
                case DEVICE_GET_HOST_INFO:
                    return 12;
                case DEVICE_STATE_HOST_INFO:
                    return 13;
                case DEVICE_GET_HOST_FIRMWARE:
                    return 14;
                case DEVICE_STATE_HOST_FIRMWARE:
                    return 15;
                case DEVICE_GET_WIFI_INFO:
                    return 16;
                case DEVICE_STATE_WIFI_INFO:
                    return 17;
                case DEVICE_GET_WIFI_FIRMWARE:
                    return 18;
                case DEVICE_STATE_WIFI_FIRMWARE:
                    return 19;
                case DEVICE_GET_POWER:
                    return 20;
                case DEVICE_SET_POWER:
                    return 21;
                case DEVICE_STATE_POWER:
                    return 22;
                case DEVICE_GET_LABEL:
                    return 23;
                case DEVICE_SET_LABEL:
                    return 24;
                case DEVICE_STATE_LABEL:
                    return 25;
                case DEVICE_GET_TAGS:
                    return 26;
                case DEVICE_SET_TAGS:
                    return 27;
                case DEVICE_STATE_TAGS:
                    return 28;
                case DEVICE_GET_TAG_LABELS:
                    return 29;
                case DEVICE_SET_TAG_LABELS:
                    return 30;
                case DEVICE_STATE_TAG_LABELS:
                    return 31;
                case DEVICE_GET_VERSION:
                    return 32;
                case DEVICE_STATE_VERSION:
                    return 33;
                case DEVICE_GET_INFO:
                    return 34;
                case DEVICE_STATE_INFO:
                    return 35;
                case DEVICE_GET_MCU_RAIL_VOLTAGE:
                    return 36;
                case DEVICE_STATE_MCU_RAIL_VOLTAGE:
                    return 37;
                case DEVICE_SET_REBOOT:
                    return 38;
                case DEVICE_SET_FACTORY_TEST_MODE:
                    return 39;
                case DEVICE_DISABLE_FACTORY_TEST_MODE:
                    return 40;
                case DEVICE_STATE_FACTORY_TEST_MODE:
                    return 41;
                case DEVICE_STATE_SITE:
                    return 42;
                case DEVICE_STATE_REBOOT:
                    return 43;
                case DEVICE_SET_PAN_GATEWAY:
                    return 44;
                case DEVICE_ACKNOWLEDGEMENT:
                    return 45;
                case DEVICE_SET_FACTORY_RESET:
                    return 46;
                case DEVICE_STATE_FACTORY_RESET:
                    return 47;
                case DEVICE_GET_LOCATION:
                    return 48;
                case DEVICE_SET_LOCATION:
                    return 49;
                case DEVICE_STATE_LOCATION:
                    return 50;
                case DEVICE_GET_GROUP:
                    return 51;
                case DEVICE_SET_GROUP:
                    return 52;
                case DEVICE_STATE_GROUP:
                    return 53;
                case DEVICE_GET_OWNER:
                    return 54;
                case DEVICE_SET_OWNER:
                    return 55;
                case DEVICE_STATE_OWNER:
                    return 56;
                case DEVICE_GET_FACTORY_TEST_MODE:
                    return 57;
                case DEVICE_ECHO_REQUEST:
                    return 58;
                case DEVICE_ECHO_RESPONSE:
                    return 59;
                case DEVICE_GET_STATISTIC:
                    return 60;
                case DEVICE_STATE_STATISTIC:
                    return 61;
                case PURPLE_SET_LOCKED:
                    return 62;
                case PURPLE_GET_LOCKED:
                    return 63;
                case PURPLE_STATE_LOCKED:
                    return 64;
                case PURPLE_SET_FACTORY_RESET_TRIGGER_ALT:
                    return 65;
                case PURPLE_GET_FACTORY_RESET_TRIGGER_ALT:
                    return 66;
                case PURPLE_STATE_FACTORY_RESET_TRIGGER_ALT:
                    return 67;
                case PURPLE_SET_POWER_ON_DEFAULT_COLOR:
                    return 68;
                case PURPLE_GET_POWER_ON_DEFAULT_COLOR:
                    return 69;
                case PURPLE_STATE_POWER_ON_DEFAULT_COLOR:
                    return 70;
                case PURPLE_SET_RESET_COLOR_SEQUENCE_ALT:
                    return 71;
                case PURPLE_GET_RESET_COLOR_SEQUENCE_ALT:
                    return 72;
                case PURPLE_STATE_RESET_COLOR_SEQUENCE_ALT:
                    return 73;
                case PURPLE_SET_NET_FAILURE_LAN_COLOR:
                    return 74;
                case PURPLE_GET_NET_FAILURE_LAN_COLOR:
                    return 75;
                case PURPLE_STATE_NET_FAILURE_LAN_COLOR:
                    return 76;
                case PURPLE_SET_NET_FAILURE_WAN_COLOR:
                    return 77;
                case PURPLE_GET_NET_FAILURE_WAN_COLOR:
                    return 78;
                case PURPLE_STATE_NET_FAILURE_WAN_COLOR:
                    return 79;
                case DEVICE_GET_POWER_LIMIT_MODE:
                    return 90;
                case DEVICE_SET_POWER_LIMIT_MODE:
                    return 91;
                case DEVICE_STATE_POWER_LIMIT_MODE:
                    return 92;
                case DEVICE_SET_OEM_PAGE_UPDATE:
                    return 93;
                case DEVICE_GET_OEM_PAGE_UPDATE:
                    return 94;
                case DEVICE_STATE_OEM_PAGE_UPDATE:
                    return 95;
                case LIGHT_GET:
                    return 101;
                case LIGHT_SET_COLOR:
                    return 102;
                case LIGHT_SET_WAVEFORM:
                    return 103;
                case LIGHT_SET_DIM_ABSOLUTE:
                    return 104;
                case LIGHT_SET_DIM_RELATIVE:
                    return 105;
                case LIGHT_SET_RGBW:
                    return 106;
                case LIGHT_STATE:
                    return 107;
                case LIGHT_GET_RAIL_VOLTAGE:
                    return 108;
                case LIGHT_STATE_RAIL_VOLTAGE:
                    return 109;
                case LIGHT_GET_TEMPERATURE:
                    return 110;
                case LIGHT_STATE_TEMPERATURE:
                    return 111;
                case LIGHT_SET_CALIBRATION_COEFFICIENTS:
                    return 112;
                case LIGHT_SET_SIMPLE_EVENT:
                    return 113;
                case LIGHT_GET_SIMPLE_EVENT:
                    return 114;
                case LIGHT_STATE_SIMPLE_EVENT:
                    return 115;
                case LIGHT_GET_POWER:
                    return 116;
                case LIGHT_SET_POWER:
                    return 117;
                case LIGHT_STATE_POWER:
                    return 118;
                case LIGHT_SET_WAVEFORM_OPTIONAL:
                    return 119;
                case LIGHT_GET_INFRARED:
                    return 120;
                case LIGHT_STATE_INFRARED:
                    return 121;
                case LIGHT_SET_INFRARED:
                    return 122;
                case LIGHT_GET_SHOP_MODE:
                    return 123;
                case LIGHT_STATE_SHOP_MODE:
                    return 124;
                case LIGHT_SET_SHOP_MODE:
                    return 125;
                case LIGHT_GET_RGBW_UNLOCK:
                    return 126;
                case LIGHT_STATE_RGBW_UNLOCK:
                    return 127;
                case LIGHT_SET_RGBW_UNLOCK:
                    return 128;
                case WAN_GET:
                    return 201;
                case WAN_SET:
                    return 202;
                case WAN_STATE:
                    return 203;
                case WAN_GET_AUTH_KEY:
                    return 204;
                case WAN_SET_AUTH_KEY:
                    return 205;
                case WAN_STATE_AUTH_KEY:
                    return 206;
                case WAN_SET_KEEP_ALIVE:
                    return 207;
                case WAN_STATE_KEEP_ALIVE:
                    return 208;
                case WAN_SET_HOST:
                    return 209;
                case WAN_GET_HOST:
                    return 210;
                case WAN_STATE_HOST:
                    return 211;
                case WIFI_GET:
                    return 301;
                case WIFI_SET:
                    return 302;
                case WIFI_STATE:
                    return 303;
                case WIFI_GET_ACCESS_POINTS:
                    return 304;
                case WIFI_SET_ACCESS_POINT:
                    return 305;
                case WIFI_STATE_ACCESS_POINTS:
                    return 306;
                case WIFI_GET_ACCESS_POINT:
                    return 307;
                case WIFI_STATE_ACCESS_POINT:
                    return 308;
                case WIFI_SET_ACCESS_POINT_BROADCAST:
                    return 309;
                case SENSOR_GET_AMBIENT_LIGHT:
                    return 401;
                case SENSOR_STATE_AMBIENT_LIGHT:
                    return 402;
                case SENSOR_GET_DIMMER_VOLTAGE:
                    return 403;
                case SENSOR_STATE_DIMMER_VOLTAGE:
                    return 404;
                case SENSOR_GET_POWER_INSTANTANEOUS:
                    return 405;
                case SENSOR_STATE_POWER_INSTANTANEOUS:
                    return 406;
                case MULTI_ZONE_SET_COLOR_ZONES:
                    return 501;
                case MULTI_ZONE_GET_COLOR_ZONES:
                    return 502;
                case MULTI_ZONE_STATE_ZONE:
                    return 503;
                case MULTI_ZONE_GET_ZONE_COUNT:
                    return 504;
                case MULTI_ZONE_STATE_ZONE_COUNT:
                    return 505;
                case MULTI_ZONE_STATE_MULTI_ZONE:
                    return 506;
                case MULTI_ZONE_GET_EFFECT:
                    return 507;
                case MULTI_ZONE_SET_EFFECT:
                    return 508;
                case MULTI_ZONE_STATE_EFFECT:
                    return 509;
                case MULTI_ZONE_EXTENDED_SET_COLOR_ZONES:
                    return 510;
                case MULTI_ZONE_EXTENDED_GET_COLOR_ZONES:
                    return 511;
                case MULTI_ZONE_EXTENDED_STATE_MULTI_ZONE:
                    return 512;
                case HOME_KIT_GET_PAIRING_CODE:
                    return 601;
                case HOME_KIT_STATE_PAIRING_CODE:
                    return 602;
                case HOME_KIT_GET_PAIRING_STATUS:
                    return 603;
                case HOME_KIT_STATE_PAIRING_STATUS:
                    return 604;
                case HOME_KIT_GET_PAIRING_CODE_FACTORY:
                    return 605;
                case TILE_GET_DEVICE_CHAIN:
                    return 701;
                case TILE_STATE_DEVICE_CHAIN:
                    return 702;
                case TILE_SET_USER_POSITION:
                    return 703;
                case TILE_GET_STATE1:
                    return 704;
                case TILE_GET_STATE4:
                    return 705;
                case TILE_GET_STATE16:
                    return 706;
                case TILE_GET_STATE64:
                    return 707;
                case TILE_STATE1:
                    return 708;
                case TILE_STATE4:
                    return 709;
                case TILE_STATE16:
                    return 710;
                case TILE_STATE64:
                    return 711;
                case TILE_SET_STATE1:
                    return 712;
                case TILE_SET_STATE4:
                    return 713;
                case TILE_SET_STATE16:
                    return 714;
                case TILE_SET_STATE64:
                    return 715;
                case TILE_COPY_FRAME_BUFFER:
                    return 716;
                case TILE_FILL_FRAME_BUFFER:
                    return 717;
                case TILE_GET_EFFECT:
                    return 718;
                case TILE_SET_EFFECT:
                    return 719;
                case TILE_STATE_EFFECT:
                    return 720;
            }
            // A switch statement over an enum is not treated as exhaustive by the compiler, so a
            // return is required after it; 0 is an id no constant uses.
            return 0;
        }

        /**
         * Writes the id as two bytes at the buffer's current position, in the buffer's byte order,
         * and advances the position by 2; MessageType.get reads the same two bytes back.
         */
        public void put(ByteBuffer buffer) {
            buffer.putShort((short) toInteger());
        }

        /**
         * Inverse of toInteger. Returns null instead of throwing for any id without a constant,
         * such as 0, a negative number, a gap like 80 to 89, or anything above 720, so callers
         * must check the result. This overload takes an int and sits beside the compiler-generated
         * valueOf(String), which looks a constant up by its name instead.
         */
        public static MessageType valueOf(int type) {
            switch (type) {
                case 1:
                    return DEVICE_SET_SITE;
                case 2:
                    return DEVICE_GET_SERVICE;
                case 3:
                    return DEVICE_STATE_SERVICE;
                case 4:
                    return DEVICE_GET_TIME;
                case 5:
                    return DEVICE_SET_TIME;
                case 6:
                    return DEVICE_STATE_TIME;
                case 7:
                    return DEVICE_GET_RESET_SWITCH;
                case 8:
                    return DEVICE_STATE_RESET_SWITCH;
                case 9:
                    return DEVICE_GET_DUMMY_LOAD;
                case 10:
                    return DEVICE_SET_DUMMY_LOAD;
                case 11:
                    return DEVICE_STATE_DUMMY_LOAD;
                case 12:
                    return DEVICE_GET_HOST_INFO;
                case 13:
                    return DEVICE_STATE_HOST_INFO;
                case 14:
                    return DEVICE_GET_HOST_FIRMWARE;
                case 15:
                    return DEVICE_STATE_HOST_FIRMWARE;
                case 16:
                    return DEVICE_GET_WIFI_INFO;
                case 17:
                    return DEVICE_STATE_WIFI_INFO;
                case 18:
                    return DEVICE_GET_WIFI_FIRMWARE;
                case 19:
                    return DEVICE_STATE_WIFI_FIRMWARE;
                case 20:
                    return DEVICE_GET_POWER;
                case 21:
                    return DEVICE_SET_POWER;
                case 22:
                    return DEVICE_STATE_POWER;
                case 23:
                    return DEVICE_GET_LABEL;
                case 24:
                    return DEVICE_SET_LABEL;
                case 25:
                    return DEVICE_STATE_LABEL;
                case 26:
                    return DEVICE_GET_TAGS;
                case 27:
                    return DEVICE_SET_TAGS;
                case 28:
                    return DEVICE_STATE_TAGS;
                case 29:
                    return DEVICE_GET_TAG_LABELS;
                case 30:
                    return DEVICE_SET_TAG_LABELS;
                case 31:
                    return DEVICE_STATE_TAG_LABELS;
                case 32:
                    return DEVICE_GET_VERSION;
                case 33:
                    return DEVICE_STATE_VERSION;
                case 34:
                    return DEVICE_GET_INFO;
                case 35:
                    return DEVICE_STATE_INFO;
                case 36:
                    return DEVICE_GET_MCU_RAIL_VOLTAGE;
                case 37:
                    return DEVICE_STATE_MCU_RAIL_VOLTAGE;
                case 38:
                    return DEVICE_SET_REBOOT;
                case 39:
                    return DEVICE_SET_FACTORY_TEST_MODE;
                case 40:
                    return DEVICE_DISABLE_FACTORY_TEST_MODE;
                case 41:
                    return DEVICE_STATE_FACTORY_TEST_MODE;
                case 42:
                    return DEVICE_STATE_SITE;
                case 43:
                    return DEVICE_STATE_REBOOT;
                case 44:
                    return DEVICE_SET_PAN_GATEWAY;
                case 45:
                    return DEVICE_ACKNOWLEDGEMENT;
                case 46:
                    return DEVICE_SET_FACTORY_RESET;
                case 47:
                    return DEVICE_STATE_FACTORY_RESET;
                case 48:
                    return DEVICE_GET_LOCATION;
                case 49:
                    return DEVICE_SET_LOCATION;
                case 50:
                    return DEVICE_STATE_LOCATION;
                case 51:
                    return DEVICE_GET_GROUP;
                case 52:
                    return DEVICE_SET_GROUP;
                case 53:
                    return DEVICE_STATE_GROUP;
                case 54:
                    return DEVICE_GET_OWNER;
                case 55:
                    return DEVICE_SET_OWNER;
                case 56:
                    return DEVICE_STATE_OWNER;
                case 57:
                    return DEVICE_GET_FACTORY_TEST_MODE;
                case 58:
                    return DEVICE_ECHO_REQUEST;
                case 59:
                    return DEVICE_ECHO_RESPONSE;
                case 60:
                    return DEVICE_GET_STATISTIC;
                case 61:
                    return DEVICE_STATE_STATISTIC;
                case 62:
                    return PURPLE_SET_LOCKED;
                case 63:
                    return PURPLE_GET_LOCKED;
                case 64:
                    return PURPLE_STATE_LOCKED;
                case 65:
                    return PURPLE_SET_FACTORY_RESET_TRIGGER_ALT;
                case 66:
                    return PURPLE_GET_FACTORY_RESET_TRIGGER_ALT;
                case 67:
                    return PURPLE_STATE_FACTORY_RESET_TRIGGER_ALT;
                case 68:
                    return PURPLE_SET_POWER_ON_DEFAULT_COLOR;
                case 69:
                    return PURPLE_GET_POWER_ON_DEFAULT_COLOR;
                case 70:
                    return PURPLE_STATE_POWER_ON_DEFAULT_COLOR;
                case 71:
                    return PURPLE_SET_RESET_COLOR_SEQUENCE_ALT;
                case 72:
                    return PURPLE_GET_RESET_COLOR_SEQUENCE_ALT;
                case 73:
                    return PURPLE_STATE_RESET_COLOR_SEQUENCE_ALT;
                case 74:
                    return PURPLE_SET_NET_FAILURE_LAN_COLOR;
                case 75:
                    return PURPLE_GET_NET_FAILURE_LAN_COLOR;
                case 76:
                    return PURPLE_STATE_NET_FAILURE_LAN_COLOR;
                case 77:
                    return PURPLE_SET_NET_FAILURE_WAN_COLOR;
                case 78:
                    return PURPLE_GET_NET_FAILURE_WAN_COLOR;
                case 79:
                    return PURPLE_STATE_NET_FAILURE_WAN_COLOR;
                case 90:
                    return DEVICE_GET_POWER_LIMIT_MODE;
                case 91:
                    return DEVICE_SET_POWER_LIMIT_MODE;
                case 92:
                    return DEVICE_STATE_POWER_LIMIT_MODE;
                case 93:
                    return DEVICE_SET_OEM_PAGE_UPDATE;
                case 94:
                    return DEVICE_GET_OEM_PAGE_UPDATE;
                case 95:
                    return DEVICE_STATE_OEM_PAGE_UPDATE;
                case 101:
                    return LIGHT_GET;
                case 102:
                    return LIGHT_SET_COLOR;
                case 103:
                    return LIGHT_SET_WAVEFORM;
                case 104:
                    return LIGHT_SET_DIM_ABSOLUTE;
                case 105:
                    return LIGHT_SET_DIM_RELATIVE;
                case 106:
                    return LIGHT_SET_RGBW;
                case 107:
                    return LIGHT_STATE;
                case 108:
                    return LIGHT_GET_RAIL_VOLTAGE;
                case 109:
                    return LIGHT_STATE_RAIL_VOLTAGE;
                case 110:
                    return LIGHT_GET_TEMPERATURE;
                case 111:
                    return LIGHT_STATE_TEMPERATURE;
                case 112:
                    return LIGHT_SET_CALIBRATION_COEFFICIENTS;
                case 113:
                    return LIGHT_SET_SIMPLE_EVENT;
                case 114:
                    return LIGHT_GET_SIMPLE_EVENT;
                case 115:
                    return LIGHT_STATE_SIMPLE_EVENT;
                case 116:
                    return LIGHT_GET_POWER;
                case 117:
                    return LIGHT_SET_POWER;
                case 118:
                    return LIGHT_STATE_POWER;
                case 119:
                    return LIGHT_SET_WAVEFORM_OPTIONAL;
                case 120:
                    return LIGHT_GET_INFRARED;
                case 121:
                    return LIGHT_STATE_INFRARED;
                case 122:
                    return LIGHT_SET_INFRARED;
                case 123:
                    return LIGHT_GET_SHOP_MODE;
                case 124:
                    return LIGHT_STATE_SHOP_MODE;
                case 125:
                    return LIGHT_SET_SHOP_MODE;
                case 126:
                    return LIGHT_GET_RGBW_UNLOCK;
                case 127:
                    return LIGHT_STATE_RGBW_UNLOCK;
                case 128:
                    return LIGHT_SET_RGBW_UNLOCK;
                case 201:
                    return WAN_GET;
                case 202:
                    return WAN_SET;
                case 203:
                    return WAN_STATE;
                case 204:
                    return WAN_GET_AUTH_KEY;
                case 205:
                    return WAN_SET_AUTH_KEY;
                case 206:
                    return WAN_STATE_AUTH_KEY;
                case 207:
                    return WAN_SET_KEEP_ALIVE;
                case 208:
                    return WAN_STATE_KEEP_ALIVE;
                case 209:
                    return WAN_SET_HOST;
                case 210:
                    return WAN_GET_HOST;
                case 211:
                    return WAN_STATE_HOST;
                case 301:
                    return WIFI_GET;
                case 302:
                    return WIFI_SET;
                case 303:
                    return WIFI_STATE;
                case 304:
                    return WIFI_GET_ACCESS_POINTS;
                case 305:
                    return WIFI_SET_ACCESS_POINT;
                case 306:
                    return WIFI_STATE_ACCESS_POINTS;
                case 307:
                    return WIFI_GET_ACCESS_POINT;
                case 308:
                    return WIFI_STATE_ACCESS_POINT;
                case 309:
                    return WIFI_SET_ACCESS_POINT_BROADCAST;
                case 401:
                    return SENSOR_GET_AMBIENT_LIGHT;
                case 402:
                    return SENSOR_STATE_AMBIENT_LIGHT;
                case 403:
                    return SENSOR_GET_DIMMER_VOLTAGE;
                case 404:
                    return SENSOR_STATE_DIMMER_VOLTAGE;
                case 405:
                    return SENSOR_GET_POWER_INSTANTANEOUS;
                case 406:
                    return SENSOR_STATE_POWER_INSTANTANEOUS;
                case 501:
                    return MULTI_ZONE_SET_COLOR_ZONES;
                case 502:
                    return MULTI_ZONE_GET_COLOR_ZONES;
                case 503:
                    return MULTI_ZONE_STATE_ZONE;
                case 504:
                    return MULTI_ZONE_GET_ZONE_COUNT;
                case 505:
                    return MULTI_ZONE_STATE_ZONE_COUNT;
                case 506:
                    return MULTI_ZONE_STATE_MULTI_ZONE;
                case 507:
                    return MULTI_ZONE_GET_EFFECT;
                case 508:
                    return MULTI_ZONE_SET_EFFECT;
                case 509:
                    return MULTI_ZONE_STATE_EFFECT;
                case 510:
                    return MULTI_ZONE_EXTENDED_SET_COLOR_ZONES;
                case 511:
                    return MULTI_ZONE_EXTENDED_GET_COLOR_ZONES;
                case 512:
                    return MULTI_ZONE_EXTENDED_STATE_MULTI_ZONE;
                case 601:
                    return HOME_KIT_GET_PAIRING_CODE;
                case 602:
                    return HOME_KIT_STATE_PAIRING_CODE;
                case 603:
                    return HOME_KIT_GET_PAIRING_STATUS;
                case 604:
                    return HOME_KIT_STATE_PAIRING_STATUS;
                case 605:
                    return HOME_KIT_GET_PAIRING_CODE_FACTORY;
                case 701:
                    return TILE_GET_DEVICE_CHAIN;
                case 702:
                    return TILE_STATE_DEVICE_CHAIN;
                case 703:
                    return TILE_SET_USER_POSITION;
                case 704:
                    return TILE_GET_STATE1;
                case 705:
                    return TILE_GET_STATE4;
                case 706:
                    return TILE_GET_STATE16;
                case 707:
                    return TILE_GET_STATE64;
                case 708:
                    return TILE_STATE1;
                case 709:
                    return TILE_STATE4;
                case 710:
                    return TILE_STATE16;
                case 711:
                    return TILE_STATE64;
                case 712:
                    return TILE_SET_STATE1;
                case 713:
                    return TILE_SET_STATE4;
                case 714:
                    return TILE_SET_STATE16;
                case 715:
                    return TILE_SET_STATE64;
                case 716:
                    return TILE_COPY_FRAME_BUFFER;
                case 717:
                    return TILE_FILL_FRAME_BUFFER;
                case 718:
                    return TILE_GET_EFFECT;
                case 719:
                    return TILE_SET_EFFECT;
                case 720:
                    return TILE_STATE_EFFECT;
            }
            // Unknown ids fall through to here; for example 96 and 1000 both return null.
            return null;
        }

        /**
         * Reads the next two bytes as a signed short and decodes them; a raw value of 0x8000 or
         * above becomes negative and so decodes to null like any other unknown id. Header.get
         * instead masks its type to an unsigned value before calling valueOf.
         */
        public static MessageType get(ByteBuffer buffer) {
            return valueOf(buffer.getShort());
        }

        /**
         * Creates an empty message of this type: both arguments reach the shared method as null,
         * the cast in the switch lets null through, and no bytes are read.
         */
        public Message createMessage() {
            return createMessage((byte[]) null, null);
        }

        /**
         * Creates a message of this type and then fills it by passing data to Message.read; a null
         * array gives the same result as the no-argument overload.
         */
        public Message createMessage(byte[] data) {
            return createMessage(data, null);
        }

        /**
         * Wraps an existing payload object; structle must be an instance of the payload class this
         * constant is paired with, or the cast fails and an IllegalArgumentException is thrown.
         */
        public Message createMessage(Structle structle) {
            return createMessage(null, structle);
        }

        /**
         * Shared body of the three public overloads, each of which passes at most one non-null
         * argument. The switch picks the message class for this constant and hands it the payload
         * cast to the matching payload type; only afterwards, if raw bytes were given, are they
         * parsed into the new message. Because the cast comes first, a payload of the wrong type
         * fails before any data is read.
         */
        private Message createMessage(byte[] data, Structle structle) {
            // Assigned by the case that matches this constant in the switch below.
            Message message = null;
            try {
                // The cases follow one pattern: the message and payload classes carry the
                // constant's name without its prefix, inside the group the prefix names, e.g.
                // LIGHT_SET_COLOR pairs LightDevice.SetColorMessage with LightDevice.SetColor.
                switch (this) {
                    case DEVICE_SET_SITE:
                        // Casting null to a class type never throws, so for the empty and
                        // byte-array overloads the constructor receives a null payload.
                        message = new Device.SetSiteMessage((Device.SetSite) structle);
                        break;
                    case DEVICE_GET_SERVICE:
                        message = new Device.GetServiceMessage((Device.GetService) structle);
                        break;
                    case DEVICE_STATE_SERVICE:
                        message = new Device.StateServiceMessage((Device.StateService) structle);
                        break;
                    case DEVICE_GET_TIME:
                        message = new Device.GetTimeMessage((Device.GetTime) structle);
                        break;
                    case DEVICE_SET_TIME:
                        message = new Device.SetTimeMessage((Device.SetTime) structle);
                        break;
                    case DEVICE_STATE_TIME:
                        message = new Device.StateTimeMessage((Device.StateTime) structle);
                        break;
                    case DEVICE_GET_RESET_SWITCH:
                        message = new Device.GetResetSwitchMessage((Device.GetResetSwitch) structle);
                        break;
                    case DEVICE_STATE_RESET_SWITCH:
                        message = new Device.StateResetSwitchMessage((Device.StateResetSwitch) structle);
                        break;
                    case DEVICE_GET_DUMMY_LOAD:
                        message = new Device.GetDummyLoadMessage((Device.GetDummyLoad) structle);
                        break;
                    case DEVICE_SET_DUMMY_LOAD:
                        message = new Device.SetDummyLoadMessage((Device.SetDummyLoad) structle);
                        break;
                    case DEVICE_STATE_DUMMY_LOAD:
                        message = new Device.StateDummyLoadMessage((Device.StateDummyLoad) structle);
                        break;
                    case DEVICE_GET_HOST_INFO:
                        message = new Device.GetHostInfoMessage((Device.GetHostInfo) structle);
                        break;
                    case DEVICE_STATE_HOST_INFO:
                        message = new Device.StateHostInfoMessage((Device.StateHostInfo) structle);
                        break;
                    case DEVICE_GET_HOST_FIRMWARE:
                        message = new Device.GetHostFirmwareMessage((Device.GetHostFirmware) structle);
                        break;
                    case DEVICE_STATE_HOST_FIRMWARE:
                        message = new Device.StateHostFirmwareMessage((Device.StateHostFirmware) structle);
                        break;
                    case DEVICE_GET_WIFI_INFO:
                        message = new Device.GetWifiInfoMessage((Device.GetWifiInfo) structle);
                        break;
                    case DEVICE_STATE_WIFI_INFO:
                        message = new Device.StateWifiInfoMessage((Device.StateWifiInfo) structle);
                        break;
                    case DEVICE_GET_WIFI_FIRMWARE:
                        message = new Device.GetWifiFirmwareMessage((Device.GetWifiFirmware) structle);
                        break;
                    case DEVICE_STATE_WIFI_FIRMWARE:
                        message = new Device.StateWifiFirmwareMessage((Device.StateWifiFirmware) structle);
                        break;
                    case DEVICE_GET_POWER:
                        message = new Device.GetPowerMessage((Device.GetPower) structle);
                        break;
                    case DEVICE_SET_POWER:
                        message = new Device.SetPowerMessage((Device.SetPower) structle);
                        break;
                    case DEVICE_STATE_POWER:
                        message = new Device.StatePowerMessage((Device.StatePower) structle);
                        break;
                    case DEVICE_GET_LABEL:
                        message = new Device.GetLabelMessage((Device.GetLabel) structle);
                        break;
                    case DEVICE_SET_LABEL:
                        message = new Device.SetLabelMessage((Device.SetLabel) structle);
                        break;
                    case DEVICE_STATE_LABEL:
                        message = new Device.StateLabelMessage((Device.StateLabel) structle);
                        break;
                    case DEVICE_GET_TAGS:
                        message = new Device.GetTagsMessage((Device.GetTags) structle);
                        break;
                    case DEVICE_SET_TAGS:
                        message = new Device.SetTagsMessage((Device.SetTags) structle);
                        break;
                    case DEVICE_STATE_TAGS:
                        message = new Device.StateTagsMessage((Device.StateTags) structle);
                        break;
                    case DEVICE_GET_TAG_LABELS:
                        message = new Device.GetTagLabelsMessage((Device.GetTagLabels) structle);
                        break;
                    case DEVICE_SET_TAG_LABELS:
                        message = new Device.SetTagLabelsMessage((Device.SetTagLabels) structle);
                        break;
                    case DEVICE_STATE_TAG_LABELS:
                        message = new Device.StateTagLabelsMessage((Device.StateTagLabels) structle);
                        break;
                    case DEVICE_GET_VERSION:
                        message = new Device.GetVersionMessage((Device.GetVersion) structle);
                        break;
                    case DEVICE_STATE_VERSION:
                        message = new Device.StateVersionMessage((Device.StateVersion) structle);
                        break;
                    case DEVICE_GET_INFO:
                        message = new Device.GetInfoMessage((Device.GetInfo) structle);
                        break;
                    case DEVICE_STATE_INFO:
                        message = new Device.StateInfoMessage((Device.StateInfo) structle);
                        break;
                    case DEVICE_GET_MCU_RAIL_VOLTAGE:
                        message = new Device.GetMcuRailVoltageMessage((Device.GetMcuRailVoltage) structle);
                        break;
                    case DEVICE_STATE_MCU_RAIL_VOLTAGE:
                        message = new Device.StateMcuRailVoltageMessage((Device.StateMcuRailVoltage) structle);
                        break;
                    case DEVICE_SET_REBOOT:
                        message = new Device.SetRebootMessage((Device.SetReboot) structle);
                        break;
                    case DEVICE_SET_FACTORY_TEST_MODE:
                        message = new Device.SetFactoryTestModeMessage((Device.SetFactoryTestMode) structle);
                        break;
                    case DEVICE_DISABLE_FACTORY_TEST_MODE:
                        message = new Device.DisableFactoryTestModeMessage((Device.DisableFactoryTestMode) structle);
                        break;
                    case DEVICE_STATE_FACTORY_TEST_MODE:
                        message = new Device.StateFactoryTestModeMessage((Device.StateFactoryTestMode) structle);
                        break;
                    case DEVICE_STATE_SITE:
                        message = new Device.StateSiteMessage((Device.StateSite) structle);
                        break;
                    case DEVICE_STATE_REBOOT:
                        message = new Device.StateRebootMessage((Device.StateReboot) structle);
                        break;
                    case DEVICE_SET_PAN_GATEWAY:
                        message = new Device.SetPanGatewayMessage((Device.SetPanGateway) structle);
                        break;
                    case DEVICE_ACKNOWLEDGEMENT:
                        message = new Device.AcknowledgementMessage((Device.Acknowledgement) structle);
                        break;
                    case DEVICE_SET_FACTORY_RESET:
                        message = new Device.SetFactoryResetMessage((Device.SetFactoryReset) structle);
                        break;
                    case DEVICE_STATE_FACTORY_RESET:
                        message = new Device.StateFactoryResetMessage((Device.StateFactoryReset) structle);
                        break;
                    case DEVICE_GET_LOCATION:
                        message = new Device.GetLocationMessage((Device.GetLocation) structle);
                        break;
                    case DEVICE_SET_LOCATION:
                        message = new Device.SetLocationMessage((Device.SetLocation) structle);
                        break;
                    case DEVICE_STATE_LOCATION:
                        message = new Device.StateLocationMessage((Device.StateLocation) structle);
                        break;
                    case DEVICE_GET_GROUP:
                        message = new Device.GetGroupMessage((Device.GetGroup) structle);
                        break;
                    case DEVICE_SET_GROUP:
                        message = new Device.SetGroupMessage((Device.SetGroup) structle);
                        break;
                    case DEVICE_STATE_GROUP:
                        message = new Device.StateGroupMessage((Device.StateGroup) structle);
                        break;
                    case DEVICE_GET_OWNER:
                        message = new Device.GetOwnerMessage((Device.GetOwner) structle);
                        break;
                    case DEVICE_SET_OWNER:
                        message = new Device.SetOwnerMessage((Device.SetOwner) structle);
                        break;
                    case DEVICE_STATE_OWNER:
                        message = new Device.StateOwnerMessage((Device.StateOwner) structle);
                        break;
                    case DEVICE_GET_FACTORY_TEST_MODE:
                        message = new Device.GetFactoryTestModeMessage((Device.GetFactoryTestMode) structle);
                        break;
                    case DEVICE_ECHO_REQUEST:
                        message = new Device.EchoRequestMessage((Device.EchoRequest) structle);
                        break;
                    case DEVICE_ECHO_RESPONSE:
                        message = new Device.EchoResponseMessage((Device.EchoResponse) structle);
                        break;
                    case DEVICE_GET_STATISTIC:
                        message = new Device.GetStatisticMessage((Device.GetStatistic) structle);
                        break;
                    case DEVICE_STATE_STATISTIC:
                        message = new Device.StateStatisticMessage((Device.StateStatistic) structle);
                        break;
                    // The PURPLE constants use classes from the Purple group, even though their
                    // ids sit between the device-prefixed blocks.
                    case PURPLE_SET_LOCKED:
                        message = new Purple.SetLockedMessage((Purple.SetLocked) structle);
                        break;
                    case PURPLE_GET_LOCKED:
                        message = new Purple.GetLockedMessage((Purple.GetLocked) structle);
                        break;
                    case PURPLE_STATE_LOCKED:
                        message = new Purple.StateLockedMessage((Purple.StateLocked) structle);
                        break;
                    case PURPLE_SET_FACTORY_RESET_TRIGGER_ALT:
                        message = new Purple.SetFactoryResetTriggerAltMessage((Purple.SetFactoryResetTriggerAlt) structle);
                        break;
                    case PURPLE_GET_FACTORY_RESET_TRIGGER_ALT:
                        message = new Purple.GetFactoryResetTriggerAltMessage((Purple.GetFactoryResetTriggerAlt) structle);
                        break;
                    case PURPLE_STATE_FACTORY_RESET_TRIGGER_ALT:
                        message = new Purple.StateFactoryResetTriggerAltMessage((Purple.StateFactoryResetTriggerAlt) structle);
                        break;
                    case PURPLE_SET_POWER_ON_DEFAULT_COLOR:
                        message = new Purple.SetPowerOnDefaultColorMessage((Purple.SetPowerOnDefaultColor) structle);
                        break;
                    case PURPLE_GET_POWER_ON_DEFAULT_COLOR:
                        message = new Purple.GetPowerOnDefaultColorMessage((Purple.GetPowerOnDefaultColor) structle);
                        break;
                    case PURPLE_STATE_POWER_ON_DEFAULT_COLOR:
                        message = new Purple.StatePowerOnDefaultColorMessage((Purple.StatePowerOnDefaultColor) structle);
                        break;
                    case PURPLE_SET_RESET_COLOR_SEQUENCE_ALT:
                        message = new Purple.SetResetColorSequenceAltMessage((Purple.SetResetColorSequenceAlt) structle);
                        break;
                    case PURPLE_GET_RESET_COLOR_SEQUENCE_ALT:
                        message = new Purple.GetResetColorSequenceAltMessage((Purple.GetResetColorSequenceAlt) structle);
                        break;
                    case PURPLE_STATE_RESET_COLOR_SEQUENCE_ALT:
                        message = new Purple.StateResetColorSequenceAltMessage((Purple.StateResetColorSequenceAlt) structle);
                        break;
                    case PURPLE_SET_NET_FAILURE_LAN_COLOR:
                        message = new Purple.SetNetFailureLanColorMessage((Purple.SetNetFailureLanColor) structle);
                        break;
                    case PURPLE_GET_NET_FAILURE_LAN_COLOR:
                        message = new Purple.GetNetFailureLanColorMessage((Purple.GetNetFailureLanColor) structle);
                        break;
                    case PURPLE_STATE_NET_FAILURE_LAN_COLOR:
                        message = new Purple.StateNetFailureLanColorMessage((Purple.StateNetFailureLanColor) structle);
                        break;
                    case PURPLE_SET_NET_FAILURE_WAN_COLOR:
                        message = new Purple.SetNetFailureWanColorMessage((Purple.SetNetFailureWanColor) structle);
                        break;
                    case PURPLE_GET_NET_FAILURE_WAN_COLOR:
                        message = new Purple.GetNetFailureWanColorMessage((Purple.GetNetFailureWanColor) structle);
                        break;
                    case PURPLE_STATE_NET_FAILURE_WAN_COLOR:
                        message = new Purple.StateNetFailureWanColorMessage((Purple.StateNetFailureWanColor) structle);
                        break;
                    // These six device-prefixed cases, ids 90 to 95, go back to the Device group
                    // after the Purple block.
                    case DEVICE_GET_POWER_LIMIT_MODE:
                        message = new Device.GetPowerLimitModeMessage((Device.GetPowerLimitMode) structle);
                        break;
                    case DEVICE_SET_POWER_LIMIT_MODE:
                        message = new Device.SetPowerLimitModeMessage((Device.SetPowerLimitMode) structle);
                        break;
                    case DEVICE_STATE_POWER_LIMIT_MODE:
                        message = new Device.StatePowerLimitModeMessage((Device.StatePowerLimitMode) structle);
                        break;
                    case DEVICE_SET_OEM_PAGE_UPDATE:
                        message = new Device.SetOemPageUpdateMessage((Device.SetOemPageUpdate) structle);
                        break;
                    case DEVICE_GET_OEM_PAGE_UPDATE:
                        message = new Device.GetOemPageUpdateMessage((Device.GetOemPageUpdate) structle);
                        break;
                    case DEVICE_STATE_OEM_PAGE_UPDATE:
                        message = new Device.StateOemPageUpdateMessage((Device.StateOemPageUpdate) structle);
                        break;
                    // LIGHT_ constants use classes from LightDevice; LIGHT_GET pairs with a class
                    // named GetMessage, the same simple name used by the WAN_GET and WIFI_GET
                    // cases, so only the group qualifier keeps them apart.
                    case LIGHT_GET:
                        message = new LightDevice.GetMessage((LightDevice.Get) structle);
                        break;
                    case LIGHT_SET_COLOR:
                        message = new LightDevice.SetColorMessage((LightDevice.SetColor) structle);
                        break;
                    case LIGHT_SET_WAVEFORM:
                        message = new LightDevice.SetWaveformMessage((LightDevice.SetWaveform) structle);
                        break;
                    case LIGHT_SET_DIM_ABSOLUTE:
                        message = new LightDevice.SetDimAbsoluteMessage((LightDevice.SetDimAbsolute) structle);
                        break;
                    case LIGHT_SET_DIM_RELATIVE:
                        message = new LightDevice.SetDimRelativeMessage((LightDevice.SetDimRelative) structle);
                        break;
                    case LIGHT_SET_RGBW:
                        message = new LightDevice.SetRgbwMessage((LightDevice.SetRgbw) structle);
                        break;
                    case LIGHT_STATE:
                        message = new LightDevice.StateMessage((LightDevice.State) structle);
                        break;
                    case LIGHT_GET_RAIL_VOLTAGE:
                        message = new LightDevice.GetRailVoltageMessage((LightDevice.GetRailVoltage) structle);
                        break;
                    case LIGHT_STATE_RAIL_VOLTAGE:
                        message = new LightDevice.StateRailVoltageMessage((LightDevice.StateRailVoltage) structle);
                        break;
                    case LIGHT_GET_TEMPERATURE:
                        message = new LightDevice.GetTemperatureMessage((LightDevice.GetTemperature) structle);
                        break;
                    case LIGHT_STATE_TEMPERATURE:
                        message = new LightDevice.StateTemperatureMessage((LightDevice.StateTemperature) structle);
                        break;
                    case LIGHT_SET_CALIBRATION_COEFFICIENTS:
                        message = new LightDevice.SetCalibrationCoefficientsMessage((LightDevice.SetCalibrationCoefficients) structle);
                        break;
                    case LIGHT_SET_SIMPLE_EVENT:
                        message = new LightDevice.SetSimpleEventMessage((LightDevice.SetSimpleEvent) structle);
                        break;
                    case LIGHT_GET_SIMPLE_EVENT:
                        message = new LightDevice.GetSimpleEventMessage((LightDevice.GetSimpleEvent) structle);
                        break;
                    case LIGHT_STATE_SIMPLE_EVENT:
                        message = new LightDevice.StateSimpleEventMessage((LightDevice.StateSimpleEvent) structle);
                        break;
                    case LIGHT_GET_POWER:
                        message = new LightDevice.GetPowerMessage((LightDevice.GetPower) structle);
                        break;
                    case LIGHT_SET_POWER:
                        message = new LightDevice.SetPowerMessage((LightDevice.SetPower) structle);
                        break;
                    case LIGHT_STATE_POWER:
                        message = new LightDevice.StatePowerMessage((LightDevice.StatePower) structle);
                        break;
                    case LIGHT_SET_WAVEFORM_OPTIONAL:
                        message = new LightDevice.SetWaveformOptionalMessage((LightDevice.SetWaveformOptional) structle);
                        break;
                    case LIGHT_GET_INFRARED:
                        message = new LightDevice.GetInfraredMessage((LightDevice.GetInfrared) structle);
                        break;
                    case LIGHT_STATE_INFRARED:
                        message = new LightDevice.StateInfraredMessage((LightDevice.StateInfrared) structle);
                        break;
                    case LIGHT_SET_INFRARED:
                        message = new LightDevice.SetInfraredMessage((LightDevice.SetInfrared) structle);
                        break;
                    case LIGHT_GET_SHOP_MODE:
                        message = new LightDevice.GetShopModeMessage((LightDevice.GetShopMode) structle);
                        break;
                    case LIGHT_STATE_SHOP_MODE:
                        message = new LightDevice.StateShopModeMessage((LightDevice.StateShopMode) structle);
                        break;
                    case LIGHT_SET_SHOP_MODE:
                        message = new LightDevice.SetShopModeMessage((LightDevice.SetShopMode) structle);
                        break;
                    case LIGHT_GET_RGBW_UNLOCK:
                        message = new LightDevice.GetRgbwUnlockMessage((LightDevice.GetRgbwUnlock) structle);
                        break;
                    case LIGHT_STATE_RGBW_UNLOCK:
                        message = new LightDevice.StateRgbwUnlockMessage((LightDevice.StateRgbwUnlock) structle);
                        break;
                    case LIGHT_SET_RGBW_UNLOCK:
                        message = new LightDevice.SetRgbwUnlockMessage((LightDevice.SetRgbwUnlock) structle);
                        break;
                    // Wan.GetMessage here and Wifi.GetMessage below share a simple name; a case
                    // written with the wrong group would still compile but build the other type's
                    // message.
                    case WAN_GET:
                        message = new Wan.GetMessage((Wan.Get) structle);
                        break;
                    case WAN_SET:
                        message = new Wan.SetMessage((Wan.Set) structle);
                        break;
                    case WAN_STATE:
                        message = new Wan.StateMessage((Wan.State) structle);
                        break;
                    case WAN_GET_AUTH_KEY:
                        message = new Wan.GetAuthKeyMessage((Wan.GetAuthKey) structle);
                        break;
                    case WAN_SET_AUTH_KEY:
                        message = new Wan.SetAuthKeyMessage((Wan.SetAuthKey) structle);
                        break;
                    case WAN_STATE_AUTH_KEY:
                        message = new Wan.StateAuthKeyMessage((Wan.StateAuthKey) structle);
                        break;
                    case WAN_SET_KEEP_ALIVE:
                        message = new Wan.SetKeepAliveMessage((Wan.SetKeepAlive) structle);
                        break;
                    case WAN_STATE_KEEP_ALIVE:
                        message = new Wan.StateKeepAliveMessage((Wan.StateKeepAlive) structle);
                        break;
                    case WAN_SET_HOST:
                        message = new Wan.SetHostMessage((Wan.SetHost) structle);
                        break;
                    case WAN_GET_HOST:
                        message = new Wan.GetHostMessage((Wan.GetHost) structle);
                        break;
                    case WAN_STATE_HOST:
                        message = new Wan.StateHostMessage((Wan.StateHost) structle);
                        break;
                    case WIFI_GET:
                        message = new Wifi.GetMessage((Wifi.Get) structle);
                        break;
                    case WIFI_SET:
                        message = new Wifi.SetMessage((Wifi.Set) structle);
                        break;
                    case WIFI_STATE:
                        message = new Wifi.StateMessage((Wifi.State) structle);
                        break;
                    case WIFI_GET_ACCESS_POINTS:
                        message = new Wifi.GetAccessPointsMessage((Wifi.GetAccessPoints) structle);
                        break;
                    case WIFI_SET_ACCESS_POINT:
                        message = new Wifi.SetAccessPointMessage((Wifi.SetAccessPoint) structle);
                        break;
                    case WIFI_STATE_ACCESS_POINTS:
                        message = new Wifi.StateAccessPointsMessage((Wifi.StateAccessPoints) structle);
                        break;
                    case WIFI_GET_ACCESS_POINT:
                        message = new Wifi.GetAccessPointMessage((Wifi.GetAccessPoint) structle);
                        break;
                    case WIFI_STATE_ACCESS_POINT:
                        message = new Wifi.StateAccessPointMessage((Wifi.StateAccessPoint) structle);
                        break;
                    case WIFI_SET_ACCESS_POINT_BROADCAST:
                        message = new Wifi.SetAccessPointBroadcastMessage((Wifi.SetAccessPointBroadcast) structle);
                        break;
                    // Sensor cases pair get requests, ids 401, 403 and 405, with their state
                    // replies one id higher.
                    case SENSOR_GET_AMBIENT_LIGHT:
                        message = new Sensor.GetAmbientLightMessage((Sensor.GetAmbientLight) structle);
                        break;
                    case SENSOR_STATE_AMBIENT_LIGHT:
                        message = new Sensor.StateAmbientLightMessage((Sensor.StateAmbientLight) structle);
                        break;
                    case SENSOR_GET_DIMMER_VOLTAGE:
                        message = new Sensor.GetDimmerVoltageMessage((Sensor.GetDimmerVoltage) structle);
                        break;
                    case SENSOR_STATE_DIMMER_VOLTAGE:
                        message = new Sensor.StateDimmerVoltageMessage((Sensor.StateDimmerVoltage) structle);
                        break;
                    case SENSOR_GET_POWER_INSTANTANEOUS:
                        message = new Sensor.GetPowerInstantaneousMessage((Sensor.GetPowerInstantaneous) structle);
                        break;
                    case SENSOR_STATE_POWER_INSTANTANEOUS:
                        message = new Sensor.StatePowerInstantaneousMessage((Sensor.StatePowerInstantaneous) structle);
                        break;
                    // MultiZone.GetEffectMessage and Tile.GetEffectMessage share a simple name, as
                    // do the set and state effect classes, so the MultiZone qualifier matters in
                    // these cases.
                    case MULTI_ZONE_SET_COLOR_ZONES:
                        message = new MultiZone.SetColorZonesMessage((MultiZone.SetColorZones) structle);
                        break;
                    case MULTI_ZONE_GET_COLOR_ZONES:
                        message = new MultiZone.GetColorZonesMessage((MultiZone.GetColorZones) structle);
                        break;
                    case MULTI_ZONE_STATE_ZONE:
                        message = new MultiZone.StateZoneMessage((MultiZone.StateZone) structle);
                        break;
                    case MULTI_ZONE_GET_ZONE_COUNT:
                        message = new MultiZone.GetZoneCountMessage((MultiZone.GetZoneCount) structle);
                        break;
                    case MULTI_ZONE_STATE_ZONE_COUNT:
                        message = new MultiZone.StateZoneCountMessage((MultiZone.StateZoneCount) structle);
                        break;
                    case MULTI_ZONE_STATE_MULTI_ZONE:
                        message = new MultiZone.StateMultiZoneMessage((MultiZone.StateMultiZone) structle);
                        break;
                    case MULTI_ZONE_GET_EFFECT:
                        message = new MultiZone.GetEffectMessage((MultiZone.GetEffect) structle);
                        break;
                    case MULTI_ZONE_SET_EFFECT:
                        message = new MultiZone.SetEffectMessage((MultiZone.SetEffect) structle);
                        break;
                    case MULTI_ZONE_STATE_EFFECT:
                        message = new MultiZone.StateEffectMessage((MultiZone.StateEffect) structle);
                        break;
                    case MULTI_ZONE_EXTENDED_SET_COLOR_ZONES:
                        message = new MultiZone.ExtendedSetColorZonesMessage((MultiZone.ExtendedSetColorZones) structle);
                        break;
                    case MULTI_ZONE_EXTENDED_GET_COLOR_ZONES:
                        message = new MultiZone.ExtendedGetColorZonesMessage((MultiZone.ExtendedGetColorZones) structle);
                        break;
                    case MULTI_ZONE_EXTENDED_STATE_MULTI_ZONE:
                        message = new MultiZone.ExtendedStateMultiZoneMessage((MultiZone.ExtendedStateMultiZone) structle);
                        break;
                    // HomeKit cases cover ids 601 to 605; each constant still needs its own case,
                    // as for every other group.
                    case HOME_KIT_GET_PAIRING_CODE:
                        message = new HomeKit.GetPairingCodeMessage((HomeKit.GetPairingCode) structle);
                        break;
                    case HOME_KIT_STATE_PAIRING_CODE:
                        message = new HomeKit.StatePairingCodeMessage((HomeKit.StatePairingCode) structle);
                        break;
                    case HOME_KIT_GET_PAIRING_STATUS:
                        message = new HomeKit.GetPairingStatusMessage((HomeKit.GetPairingStatus) structle);
                        break;
                    case HOME_KIT_STATE_PAIRING_STATUS:
                        message = new HomeKit.StatePairingStatusMessage((HomeKit.StatePairingStatus) structle);
                        break;
                    case HOME_KIT_GET_PAIRING_CODE_FACTORY:
                        message = new HomeKit.GetPairingCodeFactoryMessage((HomeKit.GetPairingCodeFactory) structle);
                        break;
                    // Tile state classes drop the GET or SET word for the reply types, so
                    // TILE_STATE1 pairs with Tile.State1Message and Tile.State1, while
                    // TILE_GET_STATE1 pairs with Tile.GetState1Message.
                    case TILE_GET_DEVICE_CHAIN:
                        message = new Tile.GetDeviceChainMessage((Tile.GetDeviceChain) structle);
                        break;
                    case TILE_STATE_DEVICE_CHAIN:
                        message = new Tile.StateDeviceChainMessage((Tile.StateDeviceChain) structle);
                        break;
                    case TILE_SET_USER_POSITION:
                        message = new Tile.SetUserPositionMessage((Tile.SetUserPosition) structle);
                        break;
                    case TILE_GET_STATE1:
                        message = new Tile.GetState1Message((Tile.GetState1) structle);
                        break;
                    case TILE_GET_STATE4:
                        message = new Tile.GetState4Message((Tile.GetState4) structle);
                        break;
                    case TILE_GET_STATE16:
                        message = new Tile.GetState16Message((Tile.GetState16) structle);
                        break;
                    case TILE_GET_STATE64:
                        message = new Tile.GetState64Message((Tile.GetState64) structle);
                        break;
                    case TILE_STATE1:
                        message = new Tile.State1Message((Tile.State1) structle);
                        break;
                    case TILE_STATE4:
                        message = new Tile.State4Message((Tile.State4) structle);
                        break;
                    case TILE_STATE16:
                        message = new Tile.State16Message((Tile.State16) structle);
                        break;
                    case TILE_STATE64:
                        message = new Tile.State64Message((Tile.State64) structle);
                        break;
                    case TILE_SET_STATE1:
                        message = new Tile.SetState1Message((Tile.SetState1) structle);
                        break;
                    case TILE_SET_STATE4:
                        message = new Tile.SetState4Message((Tile.SetState4) structle);
                        break;
                    case TILE_SET_STATE16:
                        message = new Tile.SetState16Message((Tile.SetState16) structle);
                        break;
                    case TILE_SET_STATE64:
                        message = new Tile.SetState64Message((Tile.SetState64) structle);
                        break;
                    case TILE_COPY_FRAME_BUFFER:
                        message = new Tile.CopyFrameBufferMessage((Tile.CopyFrameBuffer) structle);
                        break;
                    case TILE_FILL_FRAME_BUFFER:
                        message = new Tile.FillFrameBufferMessage((Tile.FillFrameBuffer) structle);
                        break;
                    case TILE_GET_EFFECT:
                        message = new Tile.GetEffectMessage((Tile.GetEffect) structle);
                        break;
                    case TILE_SET_EFFECT:
                        message = new Tile.SetEffectMessage((Tile.SetEffect) structle);
                        break;
                    case TILE_STATE_EFFECT:
                        message = new Tile.StateEffectMessage((Tile.StateEffect) structle);
                        break;
                }
            } catch (ClassCastException e) {
                // A payload of the wrong type lands here; the message gives the payload's simple
                // class name and the constant, e.g. a Device.GetTime passed to LIGHT_STATE reports
                // Invalid payload GetTime for type LIGHT_STATE, and the ClassCastException is
                // chained as the cause.
                throw new IllegalArgumentException(String.format("Invalid payload %s for type %s",
                        structle.getClass().getSimpleName(), name()), e);
            }
            // Parsing runs after construction so that read fills the new message's own fields;
            // with a null array the message is returned as constructed.
            if (data != null) {
                message.read(data);
            }
            return message;
        }
    }

    /**
     * Protocol number carried in the low twelve bits of the frame's second field; 1024 is 0x400,
     * inside the 0 to 4095 range those bits can hold.
     */
    public final static short VERSION_1 = 1024;
    /**
     * One name for the version in use, so code that refers to CURRENT_VERSION follows any change
     * of this value.
     */
    public final static short CURRENT_VERSION = VERSION_1;

    /**
     * Fixed 8-byte prefix of every packet: a 16-bit total message size, a 16-bit field packing
     * protocol, flags and origin, and a 32-bit source value. put and get mirror each other field
     * by field and must stay in the same order, because FrameAddress and Header append their own
     * fields right after calling them.
     */
    public static class Frame extends Structle {
        /**
         * Length of this part alone: 2 bytes of size, 2 of packed bits, 4 of source. Subclasses
         * define their own SIZE on top of it.
         */
        private static final int SIZE = 8;
        /**
         * Low twelve bits of the packed field, so protocol values 0 to 4095 survive encoding and
         * any higher bits are dropped by put.
         */
        private static final int PROTOCOL_VERSION_BITS = 0xFFF;
        /**
         * Bit 12 of the packed field.
         */
        private static final int ADDRESSABLE_BIT = 0x1000;
        /**
         * Bit 13 of the packed field.
         */
        private static final int TAGGED_BIT = 0x2000;
        /**
         * Bits 14 and 15, which gives origin a range of 0 to 3 after get shifts them down by 14.
         */
        private static final int ORIGIN_BITS = 0xC000;

        /**
         * All fields start at zero, to be filled by get.
         */
        public Frame() {
        }

        /**
         * Stores the values as given; the width limits of 16 bits for size, 12 for protocol, 2 for
         * origin and 32 for source apply only when put encodes them.
         */
        public Frame(int size, short protocol, boolean addressable, boolean tagged, byte origin, long source) {
            this.size = size;
            this.protocol = protocol;
            this.addressable = addressable;
            this.tagged = tagged;
            this.origin = (byte) (origin & 0xFF);
            this.source = source;
        }

        /**
         * Total message length in bytes as carried on the wire, as opposed to getSize, which is
         * the fixed length of this header part.
         */
        private int size;

        /**
         * Returns the size given to the constructor or decoded by get; after get it lies between 0
         * and 65535.
         */
        public final int getMessageSize() {
            return size;
        }

        /**
         * Only the low twelve bits are written by put or recovered by get.
         */
        private short protocol;

        public final short getProtocol() {
            return protocol;
        }

        private boolean addressable;

        public final boolean isAddressable() {
            return addressable;
        }

        private boolean tagged;

        public final boolean isTagged() {
            return tagged;
        }

        /**
         * Origin code whose two lowest bits are encoded; values decoded by get lie between 0 and
         * 3.
         */
        private byte origin;

        public final byte getOrigin() {
            return origin;
        }

        /**
         * Held in a long so get can keep it as an unsigned 32-bit value, from 0 to 4294967295.
         */
        private long source;

        public final long getSource() {
            return source;
        }

        /**
         * Prints the fields in declaration order: size, protocol, addressable, tagged, origin,
         * source.
         */
        @Override
        public String toString() {
            return String.format("[%d, %d, %b, %b, %d, %d]", size, protocol, addressable, tagged, origin, source);
        }

        /**
         * Length of this encoded part, not of the whole message; FrameAddress and Header override
         * it with their cumulative lengths 24 and 36.
         */
        @Override
        public int getSize() {
            return SIZE;
        }

        /**
         * Writes exactly 8 bytes at the buffer's position in the buffer's byte order: size, packed
         * field, source.
         */
        @Override
        public void put(ByteBuffer buffer) {
            // Only the low 16 bits of size are written.
            buffer.putShort((short) size);
            // origin in the top two bits, protocol version in the low twelve
            int value = (protocol & PROTOCOL_VERSION_BITS) | (origin << (4 + 10));
            // Worked example: protocol 1024 with origin 0 gives 0x0400; tagged adds 0x2000 and
            // addressable adds 0x1000, for 0x3400, which is 13312, written as the second short.
            if (tagged) {
                value |= TAGGED_BIT;
            }
            if (addressable) {
                value |= ADDRESSABLE_BIT;
            }
            // Casting to short keeps bits 0 to 15, which hold the protocol, both flags and the two
            // origin bits.
            buffer.putShort((short) value);
            // Writes the low 32 bits of source.
            buffer.putInt((int) source);
        }

        /**
         * Reads the same 8 bytes put writes, in the same order, advancing the buffer by 8.
         */
        @Override
        public void get(ByteBuffer buffer) {
            // Masking with 0xFFFF undoes the sign extension of getShort, so a raw 0xFFFF reads as
            // 65535 rather than -1.
            size = buffer.getShort() & 0xFFFF;
            // Left sign-extended on purpose of no consequence: every use below masks to bits
            // inside the low 16, so the extra high bits never reach a field.
            int value = buffer.getShort();
            protocol = (short) (value & PROTOCOL_VERSION_BITS);
            tagged = (value & TAGGED_BIT) != 0;
            addressable = (value & ADDRESSABLE_BIT) != 0;
            // Example: a raw field of 0x4400 gives ORIGIN_BITS 0x4000, which shifted right by 14
            // is origin 1, while its low twelve bits give protocol 0x400, which is 1024.
            origin = (byte) ((value & ORIGIN_BITS) >> (4 + 10));
            // Masking with a long constant keeps source unsigned, so bytes FF FF FF FF become
            // 4294967295 rather than -1.
            source = buffer.getInt() & 0xFFFFFFFFL;
        }
    }

    /**
     * Extends the frame with 16 more bytes: an 8-byte target, a 6-byte site, a flag byte and a
     * one-byte sequence. Its put and get call the Frame versions first, so these bytes always
     * follow the 8 frame bytes.
     */
    public static class FrameAddress extends Frame {
        /**
         * 8 frame bytes plus 8 target plus 6 site plus 2 for the flag and sequence bytes, 24 in
         * all.
         */
        private static final int SIZE = Frame.SIZE + FrameAddress.TARGET_SIZE + FrameAddress.SITE_SIZE + 2;

        /**
         * Bit 0 of the flag byte.
         */
        private static final short RESPONSE_BIT = 0b1;
        /**
         * Bit 1 of the flag byte; put writes the other six bits as zero and get ignores them.
         */
        private static final short ACKNOWLEDGEMENT_BIT = 0b10;

        /**
         * Both constructors keep target at exactly this length, which get depends on because
         * ByteBuffer.get(byte[]) reads as many bytes as the array holds.
         */
        public static final int TARGET_SIZE = 8;
        /**
         * Site is kept at this length for the same reason as target.
         */
        public static final int SITE_SIZE = 6;

        private byte[] target;

        /**
         * A tagged frame returns the stored 8-byte array itself; an untagged frame returns a new
         * array of its first six bytes, so writing into that result does not change the frame.
         */
        public final byte[] getTarget() {
            return isTagged() ? target : Arrays.copyOf(target, 6);
        }

        private byte[] site;
        private boolean responseRequired;
        private boolean ackRequired;
        /**
         * Public and mutable, unlike the other fields; put writes only its low eight bits.
         */
        public short sequence;

        /**
         * Zero-filled arrays of the fixed lengths, which get later fills in place.
         */
        public FrameAddress() {
            target = new byte[TARGET_SIZE];
            site = new byte[SITE_SIZE];
        }

        public FrameAddress(int size, short protocol, boolean addressable, boolean tagged, byte origin, long source,
                            byte[] target, byte[] site, boolean responseRequired, boolean ackRequired, short sequence) {
            super(size, protocol, addressable, tagged, origin, source);
            // A missing target becomes eight zero bytes.
            if (target == null) {
                this.target = new byte[TARGET_SIZE];
            } else {
                // A target of the right length is kept by reference, so later changes by the
                // caller show up in what put writes; any other length is copied and cut or
                // zero-padded to 8, e.g. a 6-byte address gains two zero bytes.
                this.target = target.length != TARGET_SIZE ? Arrays.copyOf(target, TARGET_SIZE) : target;
            }
            if (site == null) {
                this.site = new byte[SITE_SIZE];
            } else {
                // Same treatment as target: a 4-byte array gains two zero bytes, a 10-byte one
                // loses its last four, and a 6-byte one is shared with the caller.
                this.site = site.length != SITE_SIZE ? Arrays.copyOf(site, SITE_SIZE) : site;
            }
            this.responseRequired = responseRequired;
            this.ackRequired = ackRequired;
            this.sequence = sequence;
        }

        /**
         * Cumulative length 24, covering the frame and address parts.
         */
        @Override
        public int getSize() {
            return SIZE;
        }

        /**
         * Returns the stored array itself, so changes to it alter what put writes.
         */
        public final byte[] getSite() {
            return site;
        }

        public final boolean getResponseRequired() {
            return responseRequired;
        }

        public final boolean getAcknowledgementRequired() {
            return ackRequired;
        }

        public final short getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return String.format("[%s], %s, %s, %b, %b, %d",
                    super.toString(),
                    target,
                    site,
                    responseRequired,
                    ackRequired,
                    sequence);
        }

        /**
         * Writes the frame first, then target at offsets 8 to 15, site at 16 to 21, flags at 22
         * and sequence at 23.
         */
        @Override
        public void put(ByteBuffer buffer) {
            super.put(buffer);
            buffer.put(target);
            buffer.put(site);
            // Example: responseRequired and ackRequired both true give flags 0b11, which is 3;
            // ackRequired alone gives 2.
            byte flags = 0;
            if (responseRequired) {
                flags |= RESPONSE_BIT;
            }
            if (ackRequired) {
                flags |= ACKNOWLEDGEMENT_BIT;
            }
            buffer.put(flags);
            // Only the low eight bits of sequence are written, so 256 and 0 encode alike.
            buffer.put((byte) sequence);
        }

        /**
         * Reads in the same order put writes, filling the existing target and site arrays in place
         * rather than allocating new ones.
         */
        @Override
        public void get(ByteBuffer buffer) {
            super.get(buffer);
            buffer.get(target);
            buffer.get(site);
            byte flags = buffer.get();
            responseRequired = (flags & RESPONSE_BIT) != 0;
            ackRequired = (flags & ACKNOWLEDGEMENT_BIT) != 0;
            sequence = (short) (buffer.get() & 0xFFFF);
        }
    }

    /**
     * Complete packet header: the frame and address parts followed by a 64-bit time, a 16-bit
     * message type and two reserved bytes, 36 bytes in all. As the final class of the chain, its
     * SIZE is the full header length that the constructor adds to the payload length.
     */
    public static final class Header extends FrameAddress {
        /**
         * Reserved bytes are carried but never interpreted: put writes whatever the array holds
         * and get overwrites it with the wire bytes.
         */
        public static final int RESERVED_SIZE = 2;

        /**
         * 24 address-level bytes plus 8 for time, 2 for type and 2 reserved, giving 36.
         */
        private final static int SIZE = FrameAddress.SIZE + 8 + 2 + RESERVED_SIZE;

        /**
         * Written and read as a raw 8-byte long; no unit conversion is done here.
         */
        private long time;
        private byte[] reserved;
        /**
         * Held as an int so get can store the unsigned 16-bit value, 0 to 65535.
         */
        private int type;

        public long getTime() {
            return time;
        }

        /**
         * For decoding: the implicit super() call builds zeroed target and site arrays and this
         * allocates the reserved bytes, so get can fill all three in place.
         */
        public Header() {
            reserved = new byte[RESERVED_SIZE];
        }

        public Header(int size, short protocol, boolean addressable, boolean tagged, byte origin, long source,
                      byte[] target, byte[] site, boolean responseRequired, boolean ackRequired, short sequence,
                      long time, int type) {
            // The size argument is the payload length; the header length is added so the frame's
            // size field holds the whole message. Example: a 13-byte payload gives 49, an empty
            // one gives 36.
            super(size + SIZE, protocol, addressable, tagged, origin, source, target, site, responseRequired,
                    ackRequired, sequence);
            this.time = time;
            this.type = type;
            // Reserved bytes start as zeros for encoding.
            this.reserved = new byte[RESERVED_SIZE];
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        /**
         * Raw numeric type, kept even when no MessageType matches it.
         */
        public int getType() {
            return type;
        }

        /**
         * Decodes the stored type on each call; returns null for ids without a constant, such as
         * 85 or 1000.
         */
        public Protocol.MessageType getMessageType() {
            return Protocol.MessageType.valueOf(type);
        }

        @Override
        public String toString() {
            // An unknown type prints as null because getMessageType returns null for it.
            return String.format("[%s], %d, %s", super.toString(), time, getMessageType());
        }

        @Override
        public void put(ByteBuffer buffer) {
            // Writes the 24 frame and address bytes first, so time starts at offset 24, type at 32
            // and reserved at 34.
            super.put(buffer);
            buffer.putLong(time);
            // Low 16 bits of type; every id in the table passes unchanged.
            buffer.putShort((short) type);
            buffer.put(reserved);
        }

        @Override
        public void get(ByteBuffer buffer) {
            super.get(buffer);
            time = buffer.getLong();
            // Unsigned read, so a raw 0xFFFF becomes 65535, which getMessageType then maps to
            // null, rather than a negative number.
            type = buffer.getShort() & 0xFFFF;
            // Fills the reserved array in place; it must already be RESERVED_SIZE long, which both
            // constructors ensure.
            buffer.get(reserved);
        }
    }
}
