/*
 * Replacement of an unnamed (obfuscated) exception class of the card vendor's SDK: only what this
 * app uses. NfcosClientManagerFactory catches it around the client manager's creation; it is
 * unchecked, and nothing throws it.
 */
package unnamed;

public class a0 extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
