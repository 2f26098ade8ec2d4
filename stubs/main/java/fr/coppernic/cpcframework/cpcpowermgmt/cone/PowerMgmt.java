/*
 * REPLACEMENT for Coppernic's C-One power management (fr.coppernic...), which no registry serves:
 * the members that ANDSER calls. It keeps the power state of each peripheral of the device, shared
 * by every PowerMgmt of the process, as the device's own state is.
 */
package fr.coppernic.cpcframework.cpcpowermgmt.cone;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PowerMgmt {

    public enum PeripheralTypesCone { ExpansionPort }
    public enum ManufacturersCone { BuiltIn }
    public enum ModelsCone { None }
    public enum InterfacesCone { ExpansionPort }

    private static final Map<String, Boolean> POWER = new ConcurrentHashMap<>();

    public PowerMgmt(Context context) {
    }

    public boolean getPower(PeripheralTypesCone type, ManufacturersCone manufacturer, ModelsCone model,
                            InterfacesCone port) {
        return POWER.getOrDefault(type + "/" + manufacturer + "/" + model + "/" + port, false);
    }

    public boolean setPower(PeripheralTypesCone type, ManufacturersCone manufacturer, ModelsCone model,
                            InterfacesCone port, boolean on) {
        POWER.put(type + "/" + manufacturer + "/" + model + "/" + port, on);
        return true;
    }
}
