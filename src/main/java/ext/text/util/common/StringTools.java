package ext.text.util.common;

/**
 * The app's name for commons-lang's StringUtils; its static methods (clean, strip) are inherited.
 */
public class StringTools extends org.apache.commons.lang.StringUtils {
}
