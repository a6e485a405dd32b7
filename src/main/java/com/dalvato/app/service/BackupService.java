/*
 * Declares a service type that adds nothing to the device service it extends.
 */
package com.dalvato.app.service;

import com.dalvato.service.DeviceService;

public class BackupService extends DeviceService {

}
