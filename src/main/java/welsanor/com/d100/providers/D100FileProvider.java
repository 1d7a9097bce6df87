package welsanor.com.d100.providers;

import u.k_2;

/**
 * Provides a custom file provider.
 */
public class D100FileProvider extends k_2 {
}
