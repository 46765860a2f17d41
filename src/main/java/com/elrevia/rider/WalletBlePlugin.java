package com.elrevia.rider;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name "WalletBle". The page calls no
 * method of it, so it has none.
 */
@CapacitorPlugin(name = "WalletBle")
public class WalletBlePlugin extends Plugin {
}
