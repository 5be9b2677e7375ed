package com.parablu.pcbd.domain;

/**
 * A DEVICE_BACKUP_OVERVIEW record. The utilities only use it as a type.
 */
public class DeviceBackupOverView {
}
