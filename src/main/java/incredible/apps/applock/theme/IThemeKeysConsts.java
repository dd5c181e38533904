/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package incredible.apps.applock.theme;

public interface IThemeKeysConsts {
}
