package com.valsato.rdc.control;

import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDtoImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a class that is capable of mapping certain keyEvents.
 * <p>
 * The actual mapping is defined in a properties file
 */
public class KeyMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyMapper.class);

    private final Properties mapping;

    /**
     * Static, yet filled from the constructor. Every new KeyMapper puts the same entries again
     * into the one shared map.
     */
    private static final Map<Integer, String> customKeyCodes = new HashMap<>();

    private static final int CUST_KEYCODE_AE_LOWERCASE = -1;
    private static final int CUST_KEYCODE_AE_UPPERCASE = -2;
    private static final int CUST_KEYCODE_OE_LOWERCASE = -3;
    private static final int CUST_KEYCODE_OE_UPPERCASE = -4;
    private static final int CUST_KEYCODE_UE_LOWERCASE = -5;
    private static final int CUST_KEYCODE_UE_UPPERCASE = -6;
    private static final int CUST_KEYCODE_QUESTIONMARK = -7;
    private static final int CUST_KEYCODE_SHARP_S = -8;
    private static final int CUST_KEYCODE_BACKSLASH = -9;
    private static final int CUST_KEYCODE_AT = -10;
    private static final int CUST_KEYCODE_TILDE = -11;
    private static final int CUST_KEYCODE_BRACE_LEFT = -12;
    private static final int CUST_KEYCODE_BRACE_RIGHT = -13;
    private static final int CUST_KEYCODE_BRACKET_LEFT = -14;
    private static final int CUST_KEYCODE_BRACKET_RIGHT = -15;
    private static final int CUST_KEYCODE_SEPERATOR = -16;
    private static final int CUST_KEYCODE_STAR = -17;
    private static final int CUST_KEYCODE_EURO_SIGN = -18;

    public KeyMapper() {
        initCustomKeycodes();
        mapping = new Properties();
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("keymapping/keyMappingsWinMac.properties")) {
            // A missing resource takes the same path as a read error. The mapping then stays
            // empty, and both map methods return their input values unchanged.
            if (stream == null) {
                throw new IOException();
            }
            mapping.load(stream);
        } catch (IOException e) {
            LOGGER.error("Unable to load key mapping. Mapping disabled.", e);
        }
    }

    private void initCustomKeycodes() {
        customKeyCodes.put(CUST_KEYCODE_AE_LOWERCASE, "\u00e4");
        customKeyCodes.put(CUST_KEYCODE_AE_UPPERCASE, "\u00c4");
        customKeyCodes.put(CUST_KEYCODE_OE_LOWERCASE, "\u00f6");
        customKeyCodes.put(CUST_KEYCODE_OE_UPPERCASE, "\u00d6");
        customKeyCodes.put(CUST_KEYCODE_UE_LOWERCASE, "\u00fc");
        customKeyCodes.put(CUST_KEYCODE_UE_UPPERCASE, "\u00dc");
        customKeyCodes.put(CUST_KEYCODE_QUESTIONMARK, "?");
        customKeyCodes.put(CUST_KEYCODE_SHARP_S, "\u00df");
        customKeyCodes.put(CUST_KEYCODE_BACKSLASH, "\\");
        customKeyCodes.put(CUST_KEYCODE_AT, "@");
        customKeyCodes.put(CUST_KEYCODE_TILDE, "~");
        customKeyCodes.put(CUST_KEYCODE_BRACE_LEFT, "{");
        customKeyCodes.put(CUST_KEYCODE_BRACE_RIGHT, "}");
        customKeyCodes.put(CUST_KEYCODE_BRACKET_LEFT, "[");
        customKeyCodes.put(CUST_KEYCODE_BRACKET_RIGHT, "]");
        customKeyCodes.put(CUST_KEYCODE_SEPERATOR, "|");
        customKeyCodes.put(CUST_KEYCODE_STAR, "*");
        customKeyCodes.put(CUST_KEYCODE_EURO_SIGN, "\u20ac");
    }

    /**
     * maps a key event
     *
     * @param key      the key
     * @param modifier the modifier
     * @param action   the action
     * @return the keyEvent whith the mapped values
     */
    public KeyEventDto map(final int key, final int modifier, final int action) {
        // The lookup key has the form key-modifier-action, e.g. "3-0-1".
        String identifier = String.format("%d-%d-%d", key, modifier, action);

        // Try to get the mapping from the property and default to given input value, if no mapping is found
        String mappedValues = mapping.getProperty(identifier, identifier);

        // Map the values from the string to integer
        Matcher m = Pattern.compile("([0-9]+)-([0-9]+)-([0-9]+)").matcher(mappedValues);

        int resultKey = key;
        int resultModifier = modifier;
        int resultAction = action;
        if (m.matches()) {
            resultKey = Integer.decode(m.group(1));
            resultModifier = Integer.decode(m.group(2));
            resultAction = Integer.decode(m.group(3));
        }

        KeyEventDto result = new KeyEventDtoImpl();
        result.setAction(resultAction);
        result.setKey(resultKey);
        result.setModifier(resultModifier);

        return result;
    }


    /**
     * Maps a key code using the loaded mapping. Returns 0 if the modifier is 8
     * or the key char is one of the custom key chars.
     *
     * @param code    the key code
     * @param mod     the modifier
     * @param keychar the typed key char
     * @return the mapped key code
     */
    public int mapKeyCode(int code, int mod, char keychar) {
        int result = code;

        String mapped = mapping.getProperty(Integer.toString(code));
        if (!StringUtils.isBlank(mapped)) {
            // Mapped values must be plain integers; anything else throws NumberFormatException.
            result = Integer.parseInt(mapped);
        }

        // A custom char maps to its code and back to itself, e.g. "@" gives -10 and then "@", so
        // the result is 0. Other chars give code 0, whose lookup is null, so the comparison is
        // false.
        if (mod == 8 || StringUtils.equals(getCustKeyChar(getCustKeyCode(String.valueOf(keychar))), String.valueOf(keychar))) {
            result = 0;
        }
        return result;
    }

    public String getCustKeyChar(int key) {
        return customKeyCodes.get(key);
    }

    public int getCustKeyCode(String chr) {
        for (Map.Entry<Integer, String> entry : customKeyCodes.entrySet()) {
            if (entry.getValue().equals(chr)) {
                return entry.getKey();
            }
        }
        // 0 means "not a custom char". No custom code uses 0.
        return 0;
    }

}
