// Stand-in for vcde's property collectors, one per vCenter (by server guid).
package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Vcenter;

public class VcPropertyCollectorManager {
   private final Vcenter vcenter;
   private final Map<String, VcPropertyCollector> collectors = new ConcurrentHashMap<>();

   public VcPropertyCollectorManager(Vcenter vcenter) {
      this.vcenter = vcenter;
   }

   public VcPropertyCollector getOrCreateVcPropertyCollector(String serverGuid) {
      if (!vcenter.getServerGuid().equals(serverGuid)) {
         throw new IllegalArgumentException("Unknown vCenter " + serverGuid);
      }
      return collectors.computeIfAbsent(serverGuid, guid -> {
         VcPropertyCollector collector = new VcPropertyCollector();
         vcenter.addObserver(collector);
         return collector;
      });
   }
}
