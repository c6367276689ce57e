/* Stand-in for AE2's IActionHost: a machine that can act on a grid. */
package appeng.api.networking.security;

public interface IActionHost {
}
