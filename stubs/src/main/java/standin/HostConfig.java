// Stand-in for the host that loads this plug-in: the Spring configuration of the host's beans
// that the project autowires, backed by the in-memory vCenter and content library.
package standin;

import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.event.EventService;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.auth.VcCredentialStore;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.spbm.SpbmUtil;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.util.UUID;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostConfig {
   /** The web application at which the host serves the content library's vAPI services. */
   public static final String CLS_WEB_APP_NAME = "cls";

   /** Loads the host's beans together with the plug-in's Spring XML context. */
   public static ConfigurableApplicationContext load(String pluginContextLocation) {
      AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
      context.register(HostConfig.class);
      new XmlBeanDefinitionReader(context).loadBeanDefinitions(pluginContextLocation);
      context.refresh();
      return context;
   }

   @Bean
   public Vcenter vcenter() {
      // The server GUID is a new random UUID for each context, so ids built through IdUtils differ
      // from run to run, unlike a real vCenter, whose instance UUID stays fixed.
      return new Vcenter(UUID.randomUUID().toString());
   }

   @Bean
   public ContentLibrary contentLibrary() {
      return new ContentLibrary(CLS_WEB_APP_NAME);
   }

   @Bean
   public IdUtils idUtils(Vcenter vcenter) {
      return new IdUtils(vcenter.getServerGuid());
   }

   @Bean
   public ConfigurationService configurationService() {
      return new ConfigurationService();
   }

   @Bean
   public FeatureManager featureManager(ConfigurationService configurationService) {
      return new FeatureManager(configurationService);
   }

   @Bean
   public SimpleActivityExecutor simpleActivityExecutor() {
      return new SimpleActivityExecutor();
   }

   @Bean
   public ListenableFutureFactory listenableFutureFactory() {
      return new ListenableFutureFactory();
   }

   @Bean
   public VcVimHandleFactory vcVimHandleFactory(Vcenter vcenter) {
      return new VcVimHandleFactory(vcenter);
   }

   @Bean
   public VcPropertyCollectorManager vcPropertyCollectorManager(Vcenter vcenter) {
      return new VcPropertyCollectorManager(vcenter);
   }

   @Bean
   public SpbmHandleFactory spbmHandleFactory(Vcenter vcenter) {
      return new SpbmHandleFactory(vcenter);
   }

   @Bean
   public SpbmUtil spbmUtil() {
      return new SpbmUtil();
   }

   @Bean
   public StorageVirtualMachineService storageVirtualMachineService(Vcenter vcenter) {
      return new StorageVirtualMachineService(vcenter);
   }

   @Bean
   public EventService eventService() {
      return new EventService();
   }

   @Bean
   public AuthenticationUtil authenticationUtil() {
      return new AuthenticationUtil();
   }

   @Bean
   public VcCredentialStore vcCredentialStore() {
      return new VcCredentialStore();
   }

   @Bean
   public VapiHandleFactory vapiHandleFactory(Vcenter vcenter, ContentLibrary contentLibrary) {
      return new VapiHandleFactory(vcenter, contentLibrary);
   }

   @Bean
   public PooledAutoCloseFactory<ResourceModelClient> resourceModelClientPooledAutoCloseFactory(
         Vcenter vcenter) {
      return new PooledAutoCloseFactory<>(() -> vcenter::queryDataService);
   }
}
