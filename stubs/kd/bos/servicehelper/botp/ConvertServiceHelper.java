/* Stand-in for the ERP platform: conversion (BOTP) pushes, run by the host's conversion engine. */
package kd.bos.servicehelper.botp;

import host.Botp;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Botp.push(args);
    }
}
