/*
 * Turns a node's type string into a readable device label, and tests whether a node is a
 * thermostat. The type string's chars are read as raw numbers: the first is a family code, the
 * second a model code and an optional third a version byte. getDeviceDescription(String) picks a
 * per-family private table by the family code, and that table switches on the model code. A
 * missing label becomes an "Unsupported" text and a short or null type becomes an "Unknown" text;
 * a found label gets a hex version suffix. Every method is static and no state is shared between
 * calls.
 */
package com.meltelio.intellihome.isy;

import com.universaldevices.device.model.UDNode;

public class ISYDeviceDescriptions {

    /**
     * Returns true for a default-family node whose family code is 5, the code that
     * getDeviceDescription sends to the climate-control table, and that is its own primary node.
     * Every other case keeps the initial false.
     */
    public static boolean isThermostat (UDNode device) {
        boolean ret = false;

        // Type chars are only read for default-family nodes, the same gate
        // getDeviceDescription(UDNode) uses, because the family/model layout is only read for
        // those nodes.
        if (device.isDefaultFamilyId()) {
            if (device.type != null && device.type.length() >= 2) {
                // Compares the char's numeric value with 5, not the digit character '5'. The model
                // char is not inspected, so every family-5 model passes this test, including the
                // fan and rangehood entries in the climate table.
                if (device.type.charAt(0) == 5 && device.getPrimaryNode() != null) {
                    // A node whose primary node is a different address fails here, so of the nodes
                    // that share one primary, only the one whose address equals that primary is
                    // reported.
                    if (device.getPrimaryNode().equals(device.address)) {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Entry point for a node: default-family nodes are described from their type string, and all
     * others get a fixed text without reading the type.
     */
    public static String getDeviceDescription (final UDNode device) {
        String result;

        if (device.isDefaultFamilyId()) {
            result=getDeviceDescription(device.type);
        }
        else {
            // This label never gets a version suffix, because the string path that appends
            // versions is skipped.
            result="unknown - !DefaultFamilyID";
        }

        return result;
    }

    /**
     * Builds the label in three steps: validate length, look up by family and model, then append
     * the version. For example, a product whose chars have the values 2, 9 and 26 goes to the
     * switch table, finds "(2456S3) ApplianceLinc", and returns "(2456S3) ApplianceLinc v.1A".
     */
    public static String getDeviceDescription (final String product) {
        String device=null;

        // Fewer than two chars means there is no model code to look up, so the result is the
        // "Unknown" text rather than "Unsupported".
        if (product == null || product.length()<2) {
            device=getNLSBadDevice(true, product);
        }
        else {
            // The family is used as a number, so the numeric case labels below match char values
            // 0, 1, 2 and so on, not the digit characters.
            char family=product.charAt(0);

            switch (family) {

                case 0:    // Controller
                    device=getNLSControllerInfo(product);
                    break;

                case 1:
                    device=getNLSDimLightInfo(product);
                    break;

                case 2:
                    device=getNLSSwitchLightInfo(product);
                    break;

                case 3:
                    device=getNLSNetworkBridgeInfo(product);
                    break;

                case 4:
                    device=getNLSIrrigationControlInfo(product);
                    break;

                case 5:
                    device=getNLSClimateControlInfo(product);
                    break;

                case 7:
                    device=getNLSIOControlInfo(product);
                    break;

                case 9:
                    device=getNLSEnergyManagement(product);
                    break;

                case 14:
                    device=getNLSWindowsCovering(product);
                    break;

                case 15:
                    device=getNLSAccessControlInfo(product);
                    break;

                case 16:
                    device=getNLSSHS(product);
                    break;

                // Unlike the other cases, this is the letter 'q' as a char literal. Its fixed text
                // still passes through the version step below.
                case 'q':
                    device="unknown - X10?";
                    break;

                // Family codes not listed here, such as 6, 8 or 10 to 13, fall through to the
                // "Unsupported" text below.
                default:
                    device=null;
                    break;
            }

            // Null comes either from an unknown family or from a family table that has no entry
            // for the model code. Both cases produce the same "Unsupported" text.
            if (device == null) {
                device=getNLSBadDevice(false, product);
            }
            else {
                StringBuffer buffer = new StringBuffer(device);

                // The version is added only when a third char exists. Any chars after the third
                // are ignored.
                if (product.length()>2)
                {
                    // append version
                    buffer.append(" v.");
                    // Prints the third char's numeric value as uppercase hex with at least two
                    // digits. For example, a value of 5 gives "05" and a value of 200 gives "C8".
                    buffer.append(String.format("%02X", Integer.valueOf(product.charAt(2))));
                }
                device=buffer.toString();
            }
        }

        return device;
    }

    /**
     * Formats a fallback label as "Unknown Device" when unknown is true, or "Unsupported Device"
     * when it is false, followed by ":family.model" when a product is given.
     */
    private static String getNLSBadDevice(boolean unknown, String product) {

        StringBuffer buffer=new StringBuffer();

        if (unknown) {
            buffer.append("Unknown ");
        }
        else {
            buffer.append("Unsupported ");
        }

        buffer.append("Device");

        // For a null product, only the bare "Unknown Device" text is returned.
        if (product !=null ) {
            buffer.append(":");

            // The char is narrowed to byte and then appended as a decimal number. Values up to 127
            // print unchanged, while larger ones wrap, so 200 prints as -56. For example, chars 2
            // and 99 give "Unsupported Device:2.99".
            buffer.append((byte) product.charAt(0));
            buffer.append(".");
            if (product.length()>1 ) {
                buffer.append((byte) product.charAt(1));
            }
            else {
                // This branch only runs for a one-char product, which is passed in with unknown
                // set to true, giving for example "Unknown Device:5.?".
                buffer.append("?");
            }
        }

        return buffer.toString();
    }

    /**
     * Like each of the family tables below, this reads the second char as the model code and
     * returns the matching label. It returns null for any model without a case, and the caller
     * turns that null into the "Unsupported" text.
     */
    private static String getNLSNetworkBridgeInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model) {
            case 1:
                device="(2414S) PowerLinc Serial" ;
                break;

            case 2:
                device="(2414U) PowerLinc USB" ;
                break;

            case 3:
                device="(2814S) Icon PowerLinc Serial" ;
                break;

            case 4:
                device="(2814U) Icon PowerLinc USB" ;
                break;

            case 5:
                device="(2412S) PowerLine Modem" ;
                break;

            case 6:
                device="(2411R) IRLinc Receiver" ;
                break;

            case 7:
                device="(2411T) IRLinc Transmitter" ;
                break;

            // Model codes are not contiguous: 8, 9, 10, 12 and 14 have no case here and so produce
            // null.
            case 11:
                device="(2412U) PowerLine Modem USB" ;
                break;

            case 13:
                device="EZX10-RF" ;
                break;

            case 15:
                device="EZX10-IR" ;
                break;

            default:
                device=null;
        }

        return device;
    }

    /**
     * Only model 0 is recognised in this family, and there is no default branch, so every other
     * model returns the initial null.
     */
    private static String getNLSIrrigationControlInfo(String product) {
        String device=null;
        char model=product.charAt(1);

        switch (model)
        {
            case 0:
                device="EZRain/EZFlora Irrigation Controller";
                break;

        }

        return device;
    }

    /**
     * Switch and relay models. Several model codes map to the same label, and codes with no case
     * fall out of the switch as null.
     */
    private static String getNLSSwitchLightInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model) {
            case 5:
                device="(2486S/WH8) KeypadLinc Relay (8 buttons)" ;
                break;

            case 6:
                device="(2456S3E) ApplianceLinc - Outdoor Plugin Module" ;
                break;

            case 7:
                device="(2456S3T) TimerLinc";
                break;

            case 8:
                device="(2473) OutletLinc";
                break;

            case 9:
                device="(2456S3) ApplianceLinc";
                break;

            case 10:
                device="(2476ST) SwitchLinc Relay";
                break;

            case 11:
                device="(2876S) Icon On/Off Switch";
                break;

            case 12:
                device="(2856S3) Icon Appliance Adapter" ;
                break;

            // Two model codes, 13 and 26, share one label through the fall-through. The pairs
            // 14/41 and 30/44 below work the same way.
            case 13:
            case 26:
                device="(2466S) ToggleLinc Relay" ;
                break;

            case 14:
            case 41:
                device="(2476ST) SwitchLinc Relay Timer" ;
                break;

            case 15:
                device="(2486S/WH6) KeypadLinc Relay" ;
                break;

            case 16:
                device="(2475S) In-LineLinc Relay" ;
                break;

            case 17:
                device="EZSwitch30";
                break;

            case 18:
                device="(2474S) Companion Switch" ;
                break;

            case 19:
                device="Icon SwitchLinc Relay for Bell Canada" ;
                break;

            case 20:
                device="(B2475S) In-LineLinc Relay W/ Sense" ;
                break;

            case 21:
                device="(2476S) SwitchLinc Relay W/ Sense" ;
                break;

            case 22:
                device="(2876SB)  Icon Relay Switch" ;
                break;

            case 23:
                device="(2856S3B) Icon Relay 3-Pin" ;
                break;

            case 24:
                device="(2494S220) SwitchLinc Relay 220 V." ;
                break;

            case 25:
                device="(2494S220) SwitchLinc Relay 220 V. w/Beeper" ;
                break;

            case 28:
                device="(2476S) SwitchLinc Relay - Remote Control On/Off Switch" ;
                break;

            case 30:
            case 44:
                device="(2487S) Dual Band KeypadLinc Relay" ;
                break;

            case 31:
                device="(2475SDB) Dual Band InlineLinc On/Off Switch" ;
                break;

            case 32:
                device="(2486S/WH6-SP) KeypadLinc Relay" ;
                break;

            case 33:
                device="(2473-SP) OutletLinc" ;
                break;

            case 34:
                device="(2475S-SP) In-LineLinc Relay" ;
                break;

            case 35:
                device="(2476S-SP) SwitchLinc Relay - Remote Control On/Off Switch" ;
                break;

            case 37:
                device="(2484S/WH8) KeypadLinc Timer Relay (8 buttons)" ;
                break;

            case 42:
                device="(2477S) Dual Band SwitchLinc On/Off Switch" ;
                break;

            case 46:
                device="(2453-222) Din Rail Relay" ;
                break;

            case 47:
                device="(2443-222) Micro Module On/Off" ;
                break;

            case 49:
                device="(2443-422) Micro Module On/Off" ;
                break;

            case 50:
                device="(2443-522) Micro Module On/Off" ;
                break;

            case 51:
                device="(2453-422) Din Rail Relay" ;
                break;

            case 52:
                device="(2453-522) Din Rail Relay" ;
                break;

            case 55:
                device="(2635-222) On/Off Module" ;
                break;

            case 56:
                device="(2634-222) On/Off Outdoor Module" ;
                break;
        }

        return(device);
    }

    /**
     * Dimmable-light models. As in the switch table, gaps such as 8, 11 and 15 to 18 return null.
     */
    private static String getNLSDimLightInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model) {

            case 0:
                device="(2456D3) LampLinc" ;
                break;

            case 1:
                device="(2476D) SwitchLinc Dimmer" ;
                break;

            case 2:
                device="(2475D) In-LineLinc Dimmable" ;
                break;

            case 3:
                device="(2876D3) Icon Switch Dimmer" ;
                break;

            case 4:
                device="(2476DH) SwitchLinc Dimmer" ;
                break;

            case 5:
                device="(2484DWH8) KeypadLinc Countdown Timer" ;
                break;

            case 6:
                device="(2456D2) LampLinc 2 Pin" ;
                break;

            case 7:
                device="(2856D2) Icon LampLinc 2 Pin" ;
                break;

            case 9:
                device="(2486D) KeypadLinc Dimmer" ;
                break;

            case 10:
                device="(2886D) Icon In-Wall Controller" ;
                break;

            case 12:
                device="(2486DWH8) KeypadLinc Dimmer 8 Button" ;
                break;

            case 13:
                device="(2454D) SocketLinc" ;
                break;

            case 14:
                device="(B2457D2) LampLinc BiPhy" ;
                break;

            case 19:
                device="Icon SwitchLinc Dimmer for Bell Canada" ;
                break;


            // Model codes 23 and 31 both yield the ToggleLinc Dimmer label. Codes 1 and 48 also
            // give separate cases the same text.
            case 23:
            case 31:
                device="(2466D) ToggleLinc Dimmer" ;
                break;

            case 24:
                device="(2474D) Companion Dimmer" ;
                break;

            case 25:
                device="(2476D) SwitchLinc Dimmer W/Beeper" ;
                break;

            case 26:
                device="(2475D) InlineLinc Dimmer" ;
                break;

            case 27:
                device="(2486D) KeypadLinc Dimmer 6 Buttons" ;
                break;

            case 28:
                device="(2486D) KeypadLinc Dimmer 8 Buttons" ;
                break;

            case 29:
                device="(2476DH) SwitchLinc Dimmer 1000W" ;
                break;

            case 30:
                device="(2876DB) Icon Dimmer" ;
                break;

            case 32:
                device="(2477D) Dual Band SwitchLinc Dimmer" ;
                break;

            case 33:
                device="(2472D) Dual Band OutletLinc Dimmer" ;
                break;

            case 34:
                device="(2457D2X) LampLinc 2-Pin Dimmer" ;
                break;

            case 36:
                device="(2474DWH) SwitchLinc Dimmer 2-Wire" ;
                break;

            case 37:
                device="(2475DA2) Ballast Dimmer" ;
                break;

            case 39:
                device="(2477D-SP) Dual Band SwitchLinc Dimmer" ;
                break;

            case 41:
                device="(2486D-SP) KeypadLinc Dimmer 8 Buttons" ;
                break;

            case 42:
                device="(2457D2X-SP) LampLinc 2-Pin Dimmer" ;
                break;

            case 43:
                device="(2477DH-SP) Dual Band SwitchLinc Dimmer" ;
                break;

            case 44:
                device="(2475D-SP) InlineLinc Dimmer" ;
                break;

            case 45:
                device="(2477DH) Dual Band SwitchLinc Dimmer" ;
                break;

            case 46:
                device="(2475F) FanLinc" ;
                break;

            case 48:
                device="(2476D) SwitchLinc Dimmer" ;
                break;


            case 49:
                device="(2478D) Dual Band SwitchLinc Dimmer (240V)" ;
                break;

            case 50:
                device="(2475DA1) InLineLinc Dimmer" ;
                break;

            case 52:
                device="(2452-222) Din Rail Dimmer" ;
                break;

            case 53:
                device="(2442-222) Micro Module Dimmer" ;
                break;

            case 54:
                device="(2452-422) Din Rail Dimmer" ;
                break;

            case 55:
                device="(2452-522) Din Rail Dimmer" ;
                break;

            case 56:
                device="(2442-422) Micro Module Dimmer" ;
                break;

            case 57:
                device="(2442-522) Micro Module Dimmer" ;
                break;

            case 58:
                device="(2672-222) Insteon LED Bulb 8 Watt (60W)" ;
                break;

            case 65:
                device="(2334-2) KeypadLinc Dimmer 8 Buttons" ;
                break;

            case 66:
                device="(2334-2) KeypadLinc Dimmer 5 Buttons" ;
                break;

            case 73:
                device="(2674-222) Insteon LED Bulb PAR38 12 Watt" ;
                break;
        }

        return(device);
    }

    /**
     * Controller and remote models. Only seven model codes are recognised here, and the rest
     * return null.
     */
    private static String getNLSControllerInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model) {
            case 0:
                device="(2430) ControLinc" ;
                break;
            case 5:
                device="(2440) RemoteLinc" ;
                break;
            case 6:
                device="(2830) Icon Tabletop" ;
                break;
            case 9:
                device="(2442) SignaLinc" ;
                break;

            case 16:
                device="(2342-232) RemoteLinc 2 Keypad, 4 Scene";
                break;
            case 17:
                device="(2342-242) RemoteLinc 2 Switch";
                break;
            case 18:
                device="(2342-222) RemoteLinc 2 Keypad, 8 Scene";
                break;
        }

        return(device);
    }

    /**
     * I/O controller models 0 and 2 through 9. Model 1 and any code above 9 return null.
     */
    private static String getNLSIOControlInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model)
        {
            case 0:
                device="(2450) IOLinc" ;
                break;

            case 2:
                device="Compacta EZIO8T: INSTEON I/O Controller";
                break;
            case 3:
                device="Compacta EZIO 2x4: INSTEON I/O Controller";
                break;
            case 4:
                device="Compacta EZIO8SA: INSTEON I/O Controller";
                break;
            case 5:
                device="Compacta EZSnSRF" ;
                break;
            case 6:
                device="Compacta EZSnSRF Interface" ;
                break;
            case 7:
                device="Compacta EZIO6I" ;
                break;
            case 8:
                device="Compacta EZIO4O" ;
                break;
            case 9:
                device="(2423A5) SynchroLinc" ;
                break;
        }

        return(device);
    }


    /**
     * Sensor models for family code 16. Only seven model codes have labels.
     */
    private static String getNLSSHS(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model) {
            case 1:
                device="(2842-222) INSTEON Motion Sensor" ;
                break;
            case 2:
                device="(2421) TriggerLinc";
                break;
            case 3:
                device="(2420M-SP) INSTEON Motion Sensor" ;
                break;

            case 8:
                device="(2852-222) Leak Sensor" ;
                break;
            case 9:
                device="(2843-222) Open/Close Sensor" ;
                break;

            case 10:
                device="INSTEON Smoke Sensor" ;
                break;

            case 17:
                device="(2845-222) INSTEON Door Sensor" ;
                break;
        }

        return(device);
    }

    /**
     * Family 5 table, the same family code that isThermostat accepts. The case order does not
     * matter to a switch: 1 and 4 share a label, while 0, 2 and 5 are fan or hood labels rather
     * than thermostats.
     */
    private static String getNLSClimateControlInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model)
        {
            case 0:
                device="BROAN SMSC080 Exhaust Fan";
                break;
            case 2:
                device="BROAN SMSC110 Exhaust Fan";
                break;
            case 1:
            case 4:
                device="Compacta EZTherm" ;
                break;

            case 3:
                device="(2441V) INSTEON Thermostat Adapter" ;
                break;

            case 5:
                device="BROAN, Venmar, Best Rangehoods" ;
                break;

            case 9:
                device="(2441V-SP) INSTEON Thermostat Adapter" ;
                break;

            case 10:
                device="(2441ZTH) INSTEON Wireless Thermostat" ;
                break;

            case 11:
                device="(2441TH) INSTEON Thermostat" ;
                break;

            case 14:
                device="(2491T) All-In-One INSTEON Thermostat Adapter" ;
                break;

        }

        return(device);
    }

    /**
     * Only model 6 is recognised in this family, and every other code returns null.
     */
    private static String getNLSAccessControlInfo(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model)
        {
            case 6:
                device="MorningLinc" ;
                break;
        }

        return(device);
    }

    /**
     * Energy-management models 0, 7, 10, 11 and 13. Unlike most tables, these labels put the part
     * number at the end rather than in leading parentheses.
     */
    private static String getNLSEnergyManagement(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model)
        {
            case 0:
                device="ZBPCM (iMeter Solo compat.)" ;
                break;

            case 7:
                device="(2423A1) iMeter Solo" ;
                break;

            case 10:
                device="Dual Band Normally Open 240V Load Controller (2477SA1)" ;
                break;

            case 11:
                device="Dual Band Normally Closed 240V Load Controller (2477SA2)" ;
                break;

            case 13:
                device="Energy Display (2448A2)" ;
                break;
        }

        return(device);
    }

    /**
     * Only model 1 is recognised in this family, so any other model code is reported as
     * "Unsupported".
     */
    private static String getNLSWindowsCovering(String product)
    {
        String device=null;
        char model=product.charAt(1);

        switch (model) {
            case 1:
                device="(2444-422) Micro Module Open/Close" ;
                break;
        }

        return(device);
    }

}
