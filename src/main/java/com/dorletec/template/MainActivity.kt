/*
 * Hosts the Capacitor bridge with the BarcodeScanner plugin, which is registered before
 * super.onCreate builds the bridge from the registered plugins.
 */
package com.dorletec.template

import android.os.Bundle
import com.dorletec.template.plugins.BarcodeScannerPlugin
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BarcodeScannerPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
