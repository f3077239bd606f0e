/*
 * Selects a host that mounts every given datastore as accessible and that is powered on, connected
 * and not in maintenance mode. The first phase starts one host-mount fetch per datastore, each
 * under its own key. The next phase intersects the accessible hosts and shuffles them into an
 * iterator. Candidates are then checked one at a time by fetching their runtime info, until one
 * qualifies and becomes the result. When the candidates run out, it throws InvalidArgument.
 */
package com.vmware.vmtx.activities;

import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class SelectAccessibleHostActivity extends SimpleActivity<ManagedObjectReference> {

   private static final Logger logger =
         LoggerFactory.getLogger(SelectAccessibleHostActivity.class);

   @SuppressWarnings("unused")
   private static final SelectAccessibleHostActivity PHASES =
         Phases.of(SelectAccessibleHostActivity.class);

   /**
    * The trailing dash is there because the datastore moref value is appended to make one key per
    * datastore, for example "get-datastore-hosts-future-datastore-12".
    */
   private static final String GET_DATASTORE_HOSTS_FUTURE = "get-datastore-hosts-future-";
   /**
    * One key serves every candidate, because each host's runtime is registered only after the
    * previous one was read.
    */
   private static final String GET_HOST_RUNTIME_FUTURE = "get-host-runtime-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   private Collection<ManagedObjectReference> datastoreRefs;
   /**
    * The iterator persists across phases, so each retry resumes at the next untried candidate.
    */
   private Iterator<ManagedObjectReference> accessibleHosts;

   public SelectAccessibleHostActivity() {
   }

   public SelectAccessibleHostActivity(Collection<ManagedObjectReference> datastoreRefs) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.datastoreRefs = datastoreRefs;
   }

   @Override
   public Phase phaseBegin() {
      return getDatastoreHosts();
   }

   /**
    * Create a future for the host mounts of each given datastore
    */
   private Phase getDatastoreHosts() {
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         for (ManagedObjectReference dsRef : datastoreRefs) {
            Datastore datastore = vim.getInventory().getDatastore(dsRef);
            BlockingFuture<Datastore.HostMount[]> future = new BlockingFuture<Datastore.HostMount[]>();
            datastore.getHost(future);
            registerFuture(GET_DATASTORE_HOSTS_FUTURE + dsRef.getValue(), future);
         }
      }

      return PHASES.phaseGetDatastoreHostsResult();
   }

   /**
    * Retrieve common hosts for given datastores
    */
   public Phase phaseGetDatastoreHostsResult() {
      // Get common hosts
      List<ManagedObjectReference> commonHosts = new ArrayList<>();
      // The first datastore's host list seeds the intersection and later lists narrow it with
      // retainAll, so {h1,h2,h3} and {h2,h3,h4} leave {h2,h3}. With no datastores the list stays
      // empty and selection throws.
      boolean firstDatastore = true;
      for (ManagedObjectReference datastoreRef : datastoreRefs) {
         com.vmware.vim.binding.vim.Datastore.HostMount[] datastoreHostMounts =
               getUncheckedFutureResult(GET_DATASTORE_HOSTS_FUTURE + datastoreRef.getValue());

         // Verify that host can access the datastore
         List<ManagedObjectReference> hosts = new ArrayList<>();
         for (Datastore.HostMount datastoreHostMount : datastoreHostMounts) {
            MountInfo info = datastoreHostMount.getMountInfo();
            // A missing mount info, or an accessible flag that is null or false, excludes the
            // host.
            if (info != null && BooleanUtils.isTrue(info.getAccessible())) {
               hosts.add(datastoreHostMount.getKey());
            }
         }

         if (firstDatastore) {
            commonHosts = hosts;
            firstDatastore = false;
         } else {
            commonHosts.retainAll(hosts);
         }
      }

      // Use random host selection
      logger.trace("Datastores {} have common hosts: {}", datastoreRefs, commonHosts);
      // The shuffle makes the order of candidates random, so the first qualifying host found is a
      // random one among the valid hosts.
      Collections.shuffle(commonHosts);
      accessibleHosts = commonHosts.iterator();

      return getNextAccessibleHost();
   }

   /**
    * Return a host that all given datastores are mounted on and accessible.
    * <p>
    * If there is no such host, throw an InvalidArgument.
    */
   private Phase getNextAccessibleHost() {
      // Raise error if there is no host to select
      if (!accessibleHosts.hasNext()) {
         // The error lists the moref values of all the requested datastores.
         List<String> datastoreIds =
               datastoreRefs.stream().map(ds -> ds.getValue()).collect(Collectors.toList());
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.datastores_not_accessible_from_common_host, datastoreIds);
      }
      ManagedObjectReference candidateMoref = accessibleHosts.next();

      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         HostSystem host = vim.getInventory().getHostSystem(candidateMoref);
         BlockingFuture<RuntimeInfo> future = new BlockingFuture<RuntimeInfo>();
         host.getRuntime(future);
         registerFuture(GET_HOST_RUNTIME_FUTURE, future);
      }
      return PHASES.phaseGetHostRuntimeResult(candidateMoref);
   }

   public Phase phaseGetHostRuntimeResult(ManagedObjectReference candidateMoref) {
      RuntimeInfo runtimeInfo = getUncheckedFutureResult(GET_HOST_RUNTIME_FUTURE);
      boolean isInMaintenanceMode = runtimeInfo.isInMaintenanceMode();
      boolean isPoweredOn = HostSystem.PowerState.poweredOn.equals(runtimeInfo.getPowerState());
      boolean isConnected = HostSystem.ConnectionState.connected.equals(runtimeInfo.getConnectionState());
      // All three conditions must hold, so a connected, powered-on host in maintenance mode is
      // skipped.
      boolean isAccessible = !isInMaintenanceMode && isPoweredOn && isConnected;

      if (!isAccessible) {
         logger.debug(
               "Skipping inaccessible host: id={}, inMaintenanceMode={}, powerState={}, connectionState={}",
               candidateMoref.getValue(), isInMaintenanceMode, runtimeInfo.getPowerState(),
               runtimeInfo.getConnectionState());
         // Moves to the next candidate, which ends either with an accessible host or with the
         // InvalidArgument once the iterator is exhausted.
         return getNextAccessibleHost();
      } else {
         // Found an accessible host, return its moref as activity result
         return finish(candidateMoref);
      }
   }
}
