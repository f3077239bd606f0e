/*
 * Spring configuration that exposes content library vAPI stubs as beans (library, library item,
 * item storage, item metadata and internal subscribed items), each under its own qualifier so
 * injection points pick one by name. Every stub is made by the inherited createStub with the same
 * injected web-app name, and a Session stub is set up once through initStub after injection.
 */
package com.vmware.vmtx.config;

import com.vmware.cis.Session;
import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.content.library.item.Storage;
import com.vmware.contentinternal.library.SubscribedItems;
import com.vmware.contentinternal.library.item.Metadata;
import com.vmware.vcde.common.services.VapiConfigBase;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration class for VMTX vAPI
 */
@Configuration
public class VmtxVapiConfig extends VapiConfigBase {
   @Autowired
   @Qualifier("clsWebAppName")
   private String clsWar;

   public VmtxVapiConfig(int threadPoolSize, int keepAliveTimeSeconds,
         int queueSize, String threadPrefix) {
      super(threadPoolSize, keepAliveTimeSeconds, queueSize, threadPrefix);
   }

   /**
    * Runs after field injection, so clsWar is set here; it is still null inside the constructor,
    * which only forwards the thread-pool settings to the superclass.
    */
   @PostConstruct
   private void init() {
      initStub(clsWar, Session.class);
   }

   @Bean
   @Qualifier("vmtxLibrary")
   public Library vapiClLibrary() {
      return createStub(clsWar, Library.class);
   }

   @Bean
   @Qualifier("vmtxLibraryItem")
   public Item vapiClItem() {
      return createStub(clsWar, Item.class);
   }

   @Bean
   @Qualifier("vmtxLibraryItemStorage")
   public Storage vapiClItemStorage() {
      return createStub(clsWar, Storage.class);
   }

   @Bean
   @Qualifier("vmtxLibraryItemMetadata")
   public Metadata vapiClItemMetadata() {
      return createStub(clsWar, Metadata.class);
   }

   @Bean
   @Qualifier("vmtxInternalSubscribedItems")
   public SubscribedItems vapiInternalSubscribedItems() {
      return createStub(clsWar, SubscribedItems.class);
   }
}
