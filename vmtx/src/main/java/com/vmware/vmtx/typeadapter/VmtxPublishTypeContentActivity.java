/*
 * Clones a published VM template into the subscriber's placement as a new template, run as a chain
 * of phases. Each phase starts an asynchronous call, registers its future under a key and returns
 * the phase that reads that result. The steps are: find the template id, pick a host if the
 * placement names none, read the template's config, remap or clear the backing of its Ethernet
 * cards, then clone with relocation, wait on the clone task and write the new template id into the
 * set spec. Fields set in one phase are read by later ones, so the phase order matters.
 */
package com.vmware.vmtx.typeadapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.impl.vim.dvs.PortConnectionImpl;
import com.vmware.vim.binding.impl.vim.vm.CloneSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.RelocateSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualEthernetCardImpl;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.activities.GetNetworkMappingActivity;
import com.vmware.vmtx.activities.VmActivityHelper;
import com.vmware.vmtx.model.NetworkMapping;
import com.vmware.vmtx.utils.VmtxParamUtils;
import com.vmware.vsphere.activities.SelectCompatibleHostActivity;
import com.vmware.vsphere.vcde.vspheremgmt.session.RawSvcConnectionException;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.auth.VcCredentialStore;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
class VmtxPublishTypeContentActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(VmtxPublishTypeContentActivity.class);
   /**
    * Calls on this instance serve only as each phase's return value, naming the phase that runs
    * next.
    */
   private static final VmtxPublishTypeContentActivity PHASES =
         Phases.of(VmtxPublishTypeContentActivity.class);
   /**
    * Keys for the futures; each key is registered in one phase and read back with
    * getUncheckedFutureResult in the next.
    */
   private static final String GET_VMTX_TEMPLATE_ID_FUTURE = "get-vmtx-template-id-future";
   private static final String GET_NETWORK_MAPPING_FUTURE = "get-network-mapping-future";
   private static final String CLONE_VMTX_FUTURE = "clone-vmtx-future";
   private static final String MONITOR_CLONE_TASK_FUTURE = "monitor-clone-task-future";
   private static final String GET_COMPATIBLE_HOST_FUTURE = "get-compatible-host-future";

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private AuthenticationUtil authenticationUtil;

   @Autowired
   private VcCredentialStore vcCredentialStore;

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Borrowed with the user's act-as token in cloneVmTemplate and kept open across phases; it is
    * closed only in phaseFinally, and stays null if cloning was never reached.
    */
   private VcVimHandle userVimHandle;

   //Input parameters
   private URI publishedItemId;
   private URI subscribedItemId;
   private SubscribedItemsTypes.SetSpec setSpec;
   private SubscriptionContext subscriptionContext;
   private ExecutionContext executionContext;

   /**
    * Set from the looked-up template id; the config read and the clone both act on this template.
    */
   private ManagedObjectReference publisherVmtxRef;
   private VmActivityHelper<Void> activityHelper;
   /**
    * The device objects taken from config, not copies, so their backings are changed in place
    * before being sent as edit specs.
    */
   private List<VirtualEthernetCard> ethernetCardList;
   /**
    * Null when the placement names no network, which makes every card's backing be cleared instead
    * of remapped.
    */
   private ManagedObjectReference networkRef;
   /**
    * Taken from the placement if given, otherwise chosen by SelectCompatibleHostActivity.
    */
   private ManagedObjectReference hostRef;
   /**
    * Read once; both the Ethernet card scan and the disk locators use it.
    */
   private ConfigInfo config;

   //Default constructor
   public VmtxPublishTypeContentActivity() {
      super();
   }

   public VmtxPublishTypeContentActivity(URI publishedItemId, URI subscribedItemId,
         SubscribedItemsTypes.SetSpec setSpec, SubscriptionContext subscriptionContext,
         ExecutionContext executionContext)
   {
      // Both ids handed to the superclass are freshly generated for each instance.
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.publishedItemId = publishedItemId;
      this.subscribedItemId = subscribedItemId;
      this.setSpec = setSpec;
      this.subscriptionContext = subscriptionContext;
      this.executionContext = executionContext;
   }

   @Override
   public Phase phaseBegin() {
      // Resolves the published library item to the id of its underlying VM template.
      Future<URI> future = vmTemplateService.findVmtxId(publishedItemId);
      registerFuture(GET_VMTX_TEMPLATE_ID_FUTURE, future);
      return PHASES.phaseGetVmtxIdResult();
   }

   public Phase phaseGetVmtxIdResult() {
      URI vmtxId = getUncheckedFutureResult(GET_VMTX_TEMPLATE_ID_FUTURE);
      publisherVmtxRef = IdUtils.getMoRef(vmtxId);
      // Network and host go through the null-tolerant conversion, so either may be absent from the
      // placement.
      networkRef = IdUtils.getMoRefAllowNull(subscriptionContext.getPlacementInfo().getNetwork());
      hostRef = IdUtils.getMoRefAllowNull(subscriptionContext.getPlacementInfo().getHost());
      // With no host given, a compatible one is chosen from the resource pool, cluster and
      // datastore, which adds one extra phase; with a host given, the flow goes straight to
      // reading the config.
      if (hostRef == null) {
         SelectCompatibleHostActivity activity =
               new SelectCompatibleHostActivity(subscriptionContext.getServerGuid(),
                     subscriptionContext.getPlacementInfo().getResourcePool(),
                     subscriptionContext.getPlacementInfo().getCluster(),
                     subscriptionContext.getDatastoreId(),
                     executionContext);
         Future<ManagedObjectReference> future = executor.submit(activity);
         registerFuture(GET_COMPATIBLE_HOST_FUTURE, future);
         return PHASES.phaseGetCompatibleHostResult();
      }
      return getConfig();
   }

   public Phase phaseGetCompatibleHostResult() {
      hostRef = getUncheckedFutureResult(GET_COMPATIBLE_HOST_FUTURE);
      return getConfig();
   }

   private Phase getConfig() {
      // The same helper must serve both getConfigStart here and getConfigDone in the next phase,
      // so it is kept in a field.
      activityHelper = new VmActivityHelper<Void>(this, vcVimHandleFactory);
      activityHelper.getConfigStart(publisherVmtxRef);
      return PHASES.phaseGetConfigResult();
   }

   /**
    * Picks the network handling. With cards and a target network, the cards are remapped. With
    * cards but no network, they are cleared. With no cards, the clone gets a null device change
    * array.
    */
   public Phase phaseGetConfigResult() {
      config = activityHelper.getConfigDone();

      //check if vm has any network adaptor
      ethernetCardList = getEthernetCards(config);
      if (!ethernetCardList.isEmpty()) {
         if (networkRef != null) {
            return getNetworkMapping();
         }
         return unsetNetworkBacking();
      }
      return cloneVmTemplate(null);
   }

   private Phase getNetworkMapping() {
      // Only the one target network is looked up, on the subscription's server.
      GetNetworkMappingActivity activity =
            new GetNetworkMappingActivity(Collections.singleton(networkRef),
                  subscriptionContext.getServerGuid(), executionContext);
      ListenableFuture<NetworkMapping> future = executor.submit(activity);
      registerFuture(GET_NETWORK_MAPPING_FUTURE, future);
      return PHASES.phaseGetNetworkMappingResult();
   }


   public Phase phaseGetNetworkMappingResult() {
      NetworkMapping networkMapping = getUncheckedFutureResult(GET_NETWORK_MAPPING_FUTURE);

      return changeNetworkBacking(networkMapping);
   }

   /**
    * Builds a single backing from the network's type. A distributed port group gives a port
    * connection with the group key and the switch UUID from the mapping. A plain network gives its
    * name, and an opaque network its id and type. Any other type leaves the backing null, so the
    * cards end up cleared as in unsetNetworkBacking.
    */
   private Phase changeNetworkBacking(NetworkMapping networkMapping) {
      VirtualDevice.BackingInfo deviceBacking = null;

      if (VimTypes.DISTRIBUTED_VIRTUAL_PORTGROUP.equals(networkRef.getType())) {
         String switchUuid = networkMapping.getSwitchUuid(networkRef.getValue());
         VirtualEthernetCard.DistributedVirtualPortBackingInfo backing =
               new VirtualEthernetCardImpl.DistributedVirtualPortBackingInfoImpl();

         PortConnection port = new PortConnectionImpl();
         port.setPortgroupKey(networkRef.getValue());
         port.setSwitchUuid(switchUuid);

         backing.setPort(port);
         deviceBacking = backing;

      } else if (VimTypes.NETWORK.equals(networkRef.getType())) {
         String networkName = networkMapping.getNetworkName(networkRef.getValue());
         VirtualEthernetCard.NetworkBackingInfo backing = new VirtualEthernetCardImpl.NetworkBackingInfoImpl();
         backing.setDeviceName(networkName);
         deviceBacking = backing;
      } else if (VimTypes.OPAQUE_NETWORK.equals(networkRef.getType())) {
         NetworkMapping.OpaqueNetworkInfo info = networkMapping.getOpaqueNetwork(networkRef.getValue());
         VirtualEthernetCard.OpaqueNetworkBackingInfo backing =
               new VirtualEthernetCardImpl.OpaqueNetworkBackingInfoImpl();
         backing.setOpaqueNetworkId(info.getId());
         backing.setOpaqueNetworkType(info.getType());
         deviceBacking = backing;
      }
      List<VirtualDeviceSpec> deviceChanges = new ArrayList<>();
      // The same backing object is set on every card, and each card becomes an edit spec. For
      // example, two cards give two edit specs that point at one backing.
      for (VirtualEthernetCard ethernetCard : ethernetCardList) {
         ethernetCard.setBacking(deviceBacking);
         VirtualDeviceSpec deviceSpec = new VirtualDeviceSpecImpl();
         deviceSpec.setOperation(VirtualDeviceSpec.Operation.edit);
         deviceSpec.setDevice(ethernetCard);
         deviceChanges.add(deviceSpec);
      }

      return cloneVmTemplate(deviceChanges.toArray(new VirtualDeviceSpec[0]));
   }

   private Phase unsetNetworkBacking() {
      //Network is not set, so unset all network backings
      List<VirtualDeviceSpec> deviceChanges = new ArrayList<>();
      for (VirtualEthernetCard ethernetCard : ethernetCardList) {
         //Unset backing
         ethernetCard.setBacking(null);
         VirtualDeviceSpec deviceSpec = new VirtualDeviceSpecImpl();
         deviceSpec.setOperation(VirtualDeviceSpec.Operation.edit);
         deviceSpec.setDevice(ethernetCard);
         deviceChanges.add(deviceSpec);
      }
      return cloneVmTemplate(deviceChanges.toArray(new VirtualDeviceSpec[0]));
   }

   /**
    * deviceChanges is null when the template has no Ethernet cards.
    */
   private Phase cloneVmTemplate(VirtualDeviceSpec[] deviceChanges) {
      // get act-as token of the current user.
      SamlToken token = authenticationUtil.getActAsToken(executionContext);
      try {
         // Kept in a field rather than closed here, because the handle must outlive this phase and
         // is released in phaseFinally.
         userVimHandle = vcVimHandleFactory.borrowRaw(token);
         VirtualMachine virtualMachine = userVimHandle.getInventory().getVm(publisherVmtxRef);
         CloneSpec cloneSpec = new CloneSpecImpl();
         // Makes the clone a template rather than a plain VM.
         cloneSpec.setTemplate(true);
         SubscriptionsTypes.PlacementInfo placementInfo = subscriptionContext.getPlacementInfo();
         RelocateSpec relocationSpec = new RelocateSpecImpl();
         relocationSpec.setFolder(IdUtils.getMoRef(placementInfo.getFolder()));
         relocationSpec.setHost(hostRef);
         relocationSpec.setPool(IdUtils.getMoRef(placementInfo.getResourcePool()));
         relocationSpec.setDatastore(IdUtils.getMoRef(subscriptionContext.getDatastoreId()));
         // Device edits travel inside the relocate spec rather than the config spec.
         relocationSpec.setDeviceChange(deviceChanges);

         // populates disk locator list with updated datastore.
         RelocateSpecImpl.DiskLocatorImpl[] diskLocatorImpls = createDiskLocators();
         relocationSpec.setDisk(diskLocatorImpls);

         // When the subscription's server GUID differs from this server's, ignoring case, a
         // service locator built from a vpxd-user act-as token is attached so the relocation
         // targets that other server.
         if (!IdUtils.getServerGuid()
               .equalsIgnoreCase(subscriptionContext.getServerGuid())) {
            SamlToken extToken =
                  authenticationUtil.getVpxdUserActAsToken(token, subscriptionContext.getServerGuid());
            ServiceLocator serviceLocator =
                  vcCredentialStore.getServiceLocator(subscriptionContext.getServerGuid(),
                        extToken);
            relocationSpec.setService(serviceLocator);
         }
         cloneSpec.setLocation(relocationSpec);

         ConfigSpec configSpec = new ConfigSpecImpl();
         // The clone's annotation and name come from the set spec's description and name.
         configSpec.setAnnotation(setSpec.getDescription());
         cloneSpec.setConfig(configSpec);
         String vmName = setSpec.getName();
         // Receives the clone task's reference, not the new VM; a later phase waits on the task
         // itself.
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<>();
         logger.debug(
               "Cloning published item {} with VM template {} to subscribed item {} in subscribed library {} for subscription {}",
               publishedItemId, publisherVmtxRef.getValue(), subscribedItemId,
               subscriptionContext.getSubscribedLibraryId(),
               subscriptionContext.getSubscriptionId());
         // The destination folder in the relocate spec is also passed as the clone's folder
         // argument.
         virtualMachine.clone(relocationSpec.getFolder(), vmName, cloneSpec, future);
         registerFuture(CLONE_VMTX_FUTURE, future);
         return PHASES.phaseCloneVmResult();
      } catch (RawSvcConnectionException e) {
         return finish(e.getCause());
      }
   }

   /**
    * Builds one locator per VirtualDisk, keyed by device key and pointed at the subscription's
    * datastore. Other devices are skipped, so a template with no disks gives an empty array.
    */
   private RelocateSpecImpl.DiskLocatorImpl[] createDiskLocators() {
      List<RelocateSpec.DiskLocator> diskLocatorList = new ArrayList<>();

      // Place every virtual disk of the template on the target datastore
      VirtualHardware hardware = config.getHardware();
      for (VirtualDevice device : hardware.getDevice()) {
         if (device instanceof VirtualDisk) {
            RelocateSpecImpl.DiskLocatorImpl diskLocatorImpl =
                  VmtxParamUtils.populateDiskLocator(device.getKey(),
                        subscriptionContext.getDatastoreId(), null);
            diskLocatorList.add(diskLocatorImpl);
         }
      }
      return diskLocatorList.toArray(new RelocateSpecImpl.DiskLocatorImpl[0]);
   }

   /**
    * Lets checked exceptions from borrowing or closing the handle pass through without being
    * declared.
    */
   @SneakyThrows
   public Phase phaseCloneVmResult() {
      ManagedObjectReference taskRef = getUncheckedFutureResult(CLONE_VMTX_FUTURE);
      logger.debug("Got VM clone task: {}", taskRef);

      // A separate handle, borrowed without the user token, is used only to start monitoring and
      // is closed by try-with-resources.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         Future<ManagedObjectReference> taskFuture = vimHandle.monitorTask(taskRef);
         registerFuture(MONITOR_CLONE_TASK_FUTURE, taskFuture);
         return PHASES.phaseMonitorCloneTaskResult();
      }
   }

   public Phase phaseMonitorCloneTaskResult() {
      // The monitored task's result is the reference of the newly cloned template.
      ManagedObjectReference subscriberVmtxRef =
            getUncheckedFutureResult(MONITOR_CLONE_TASK_FUTURE);
      // Written into the set spec passed to the constructor, which is how the caller sees the
      // result.
      setSpec.setTargetVmTemplate(IdUtils.toVapiId(subscriberVmtxRef));
      logger.info("Cloned VM template {} successfully to subscribed item {}",
            setSpec.getTargetVmTemplate(), subscribedItemId);
      return finish();
   }

   /**
    * Returns references to the config's own devices, so later setBacking calls change them
    * directly; the list is empty when there are no cards.
    */
   private List<VirtualEthernetCard> getEthernetCards(ConfigInfo config) {
      List<VirtualEthernetCard> ethernetCards = new ArrayList<>();
      for (VirtualDevice device : config.getHardware().getDevice()) {
         if (device instanceof VirtualEthernetCard) {
            ethernetCards.add((VirtualEthernetCard) device);
         }
      }
      return ethernetCards;
   }

   @Override
   public Phase phaseFinally() {
      // Releases the handle from cloneVmTemplate, if one was borrowed, before the superclass's
      // finally step.
      if (userVimHandle != null) {
         userVimHandle.close();
      }
      return super.phaseFinally();
   }
}
