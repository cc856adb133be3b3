package com.elrarex.app;

import android.app.admin.DeviceAdminReceiver;

/**
 * Administrador do aparelho; como Device Owner, permite a instalação gerenciada das atualizações.
 */
public class ElraRexDeviceAdminReceiver extends DeviceAdminReceiver {
}
