package welsanor.com.d100.providers;

import androidx.core.content.FileProvider;

/**
 * Provides a custom file provider.
 */
public class D100FileProvider extends FileProvider {
}
