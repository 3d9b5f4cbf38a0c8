/*
 * Provides a credentials hook that, as written, always yields null.
 */
package kr.quaderio.mobile;

final class PersonalLogin {
    static LoginVault.Credentials read() throws Exception {
        return null;
    }
}
