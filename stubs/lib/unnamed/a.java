/*
 * Replacement of an unnamed (obfuscated) exception class of the card vendor's SDK: only what this
 * app uses. FM_Exception.split catches it; it is unchecked, and nothing throws it.
 */
package unnamed;

public class a extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
