// Stand-in for the content library service: an in-memory service with libraries (local on one
// datastore, or subscribed), items, item metadata, files and content version. Its vAPI clients
// (Library, Item, Metadata, SubscribedItems, ...) answer their callbacks on an executor; what is
// missing fails with vAPI NotFound. It is also the update session manager of item content.
package standin;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.ManageableFile;
import com.vmware.cl.sessions.update.UpdateSessionManager;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.ItemTypes;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.client.exception.ConnectionException;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ContentLibrary implements UpdateSessionManager {
   private final String webAppName;
   private final Map<String, LibraryModel> libraries = new ConcurrentHashMap<>();
   private final Map<String, ItemRecord> items = new ConcurrentHashMap<>();
   private final Map<String, String> clientTokens = new ConcurrentHashMap<>();
   private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(
         Executors.newCachedThreadPool(new ThreadFactoryBuilder()
               .setNameFormat("content-library-%d").setDaemon(true).build()));
   private volatile boolean available = true;

   private static final class ItemRecord {
      ItemModel model;
      final Map<String, String> metadata = new LinkedHashMap<>();
      List<ManageableFile> files = new ArrayList<>();
   }

   public ContentLibrary(String webAppName) {
      this.webAppName = webAppName;
   }

   /** While unavailable, every call fails with ConnectionException. */
   public void setAvailable(boolean available) {
      this.available = available;
   }

   public String createLocalLibrary(String name, String datastoreId) {
      return createLibrary(name, datastoreId, LibraryModel.LibraryType.LOCAL, null);
   }

   public String createSubscribedLibrary(String name, String datastoreId, boolean onDemand) {
      SubscriptionInfo subscription = new SubscriptionInfo();
      subscription.setOnDemand(onDemand);
      return createLibrary(name, datastoreId, LibraryModel.LibraryType.SUBSCRIBED, subscription);
   }

   private String createLibrary(String name, String datastoreId, LibraryModel.LibraryType type,
         SubscriptionInfo subscription) {
      LibraryModel library = new LibraryModel();
      library.setId(UUID.randomUUID().toString());
      library.setName(name);
      library.setType(type);
      StorageBacking backing = new StorageBacking();
      backing.setType(StorageBacking.Type.DATASTORE);
      backing.setDatastoreId(datastoreId);
      library.getStorageBackings().add(backing);
      library.setSubscriptionInfo(subscription);
      libraries.put(library.getId(), library);
      return library.getId();
   }

   /** An item made by the library itself, as a subscription does in a subscribed library. */
   public String addItem(String libraryId, String name, String type, String contentVersion) {
      ItemModel model = new ItemModel();
      model.setLibraryId(libraryGet(libraryId).getId());
      model.setName(name);
      model.setType(type);
      model.setContentVersion(contentVersion);
      return put(model);
   }

   /** The files of an item's content. */
   public List<ManageableFile> files(String itemId) {
      return Copies.deepCopy(item(itemId).files);
   }

   private String put(ItemModel model) {
      ItemRecord record = new ItemRecord();
      model.setId(UUID.randomUUID().toString());
      record.model = model;
      items.put(model.getId(), record);
      return model.getId();
   }

   private static <T extends Error> T error(T error, String text) {
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "com.vmware.content.error", text, Collections.emptyList())));
      return error;
   }

   private ItemRecord item(String itemId) {
      ItemRecord record = itemId == null ? null : items.get(itemId);
      if (record == null) {
         throw error(new NotFound(), "Library item " + itemId + " cannot be found.");
      }
      return record;
   }

   // ---- the services, called through their clients -------------------------------------

   LibraryModel libraryGet(String libraryId) {
      LibraryModel library = libraryId == null ? null : libraries.get(libraryId);
      if (library == null) {
         throw error(new NotFound(), "Library " + libraryId + " cannot be found.");
      }
      return Copies.deepCopy(library);
   }

   synchronized String itemCreate(String clientToken, ItemModel spec) {
      LibraryModel library = libraryGet(spec.getLibraryId());
      if (library.getType() == LibraryModel.LibraryType.SUBSCRIBED) {
         throw error(new InvalidArgument(), "Items cannot be created in subscribed library "
               + library.getId() + ".");
      }
      if (clientToken != null && clientTokens.containsKey(clientToken)) {
         return clientTokens.get(clientToken);
      }
      ItemModel model = Copies.deepCopy(spec);
      model.setContentVersion("1");
      String id = put(model);
      if (clientToken != null) {
         clientTokens.put(clientToken, id);
      }
      return id;
   }

   ItemModel itemGet(String itemId) {
      return Copies.deepCopy(item(itemId).model);
   }

   Void itemUpdate(String itemId, ItemModel spec) {
      ItemModel model = item(itemId).model;
      if (spec.getName() != null) {
         model.setName(spec.getName());
      }
      if (spec.getDescription() != null) {
         model.setDescription(spec.getDescription());
      }
      return null;
   }

   Void itemDelete(String itemId) {
      if (libraryGet(item(itemId).model.getLibraryId()).getType()
            == LibraryModel.LibraryType.SUBSCRIBED) {
         throw error(new InvalidArgument(), "Items of a subscribed library are deleted through "
               + "the subscribed items service.");
      }
      items.remove(itemId);
      return null;
   }

   List<String> itemFind(ItemTypes.FindSpec spec) {
      List<String> found = new ArrayList<>();
      items.forEach((id, record) -> {
         // Only the spec's type narrows the search, and it runs across all libraries; the content
         // library's item find also narrows by the spec's other set fields, such as name and
         // library id.
         if (spec.getType() == null || spec.getType().equals(record.model.getType())) {
            found.add(id);
         }
      });
      return found;
   }

   Void subscribedItemsDelete(String itemId) {
      if (libraryGet(item(itemId).model.getLibraryId()).getType()
            != LibraryModel.LibraryType.SUBSCRIBED) {
         throw error(new InvalidArgument(), "Library item " + itemId
               + " is not in a subscribed library.");
      }
      items.remove(itemId);
      return null;
   }

   private static MetadataTypes.Info info(String key, String value) {
      MetadataTypes.Info info = new MetadataTypes.Info();
      info.setKey(key);
      info.setValue(value);
      return info;
   }

   MetadataTypes.Info metadataGet(String itemId, String key) {
      String value = item(itemId).metadata.get(key);
      if (value == null) {
         throw error(new NotFound(), "Library item " + itemId + " has no metadata " + key + ".");
      }
      return info(key, value);
   }

   List<MetadataTypes.Info> metadataList(String itemId) {
      List<MetadataTypes.Info> infos = new ArrayList<>();
      item(itemId).metadata.forEach((key, value) -> infos.add(info(key, value)));
      return infos;
   }

   Map<String, MetadataTypes.Info> metadataListAll(List<String> itemIds, String key) {
      Map<String, MetadataTypes.Info> infos = new LinkedHashMap<>();
      for (String itemId : itemIds) {
         ItemRecord record = items.get(itemId);
         if (record != null && record.metadata.containsKey(key)) {
            infos.put(itemId, info(key, record.metadata.get(key)));
         }
      }
      return infos;
   }

   List<String> metadataListItems(String key, String value) {
      List<String> found = new ArrayList<>();
      items.forEach((id, record) -> {
         if (value.equals(record.metadata.get(key))) {
            found.add(id);
         }
      });
      return found;
   }

   Void metadataDelete(String itemId, List<String> keys) {
      ItemRecord record = item(itemId);
      synchronized (record) {
         for (String key : keys) {
            if (!record.metadata.containsKey(key)) {
               throw error(new NotFound(), "Library item " + itemId + " has no metadata "
                     + key + ".");
            }
         }
         record.metadata.keySet().removeAll(keys);
      }
      return null;
   }

   /** Writes the item version (metadata, description, version) and the files onto the item. */
   @Override
   public ListenableFuture<Void> manageFiles(URI itemId, ItemVersionSpec itemVersionSpec,
         FileVersionSpec fileVersionSpec) {
      return executor.submit(() -> {
         checkAvailable();
         ItemRecord record = item(itemId.toString());
         synchronized (record) {
            record.metadata.putAll(itemVersionSpec.getItemMetadata());
            if (itemVersionSpec.getDescription() != null) {
               record.model.setDescription(itemVersionSpec.getDescription());
            }
            record.model.setContentVersion(itemVersionSpec.getItemVersion() != null
                  ? itemVersionSpec.getItemVersion()
                  : String.valueOf(Integer.parseInt(record.model.getContentVersion()) + 1));
            record.files = Copies.deepCopy(fileVersionSpec.getFiles());
         }
         return null;
      });
   }

   private void checkAvailable() {
      if (!available) {
         throw new ConnectionException("The content library service at " + webAppName
               + " is not reachable");
      }
   }

   // ---- clients ----------------------------------------------------------------------------

   /** A client of one of the library's vAPI services, served at its web application. */
   public <T> T client(String war, Class<T> service, Executor callbacks) {
      if (!webAppName.equals(war)) {
         throw new IllegalArgumentException("No vAPI services at " + war);
      }
      return client(service, callbacks);
   }

   public <T> T client(Class<T> service, Executor callbacks) {
      String prefix = Character.toLowerCase(service.getSimpleName().charAt(0))
            + service.getSimpleName().substring(1);
      return service.cast(Proxy.newProxyInstance(service.getClassLoader(),
            new Class<?>[] {service}, (proxy, method, args) -> {
               if (method.getDeclaringClass() == Object.class) {
                  return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                        : "client of " + service.getSimpleName();
               }
               Object[] in = args == null ? new Object[0] : args;
               int last = in.length - 1;
               if (last < 0 || !(in[last] instanceof AsyncCallbackFuture)) {
                  return serve(prefix, method, in);
               }
               @SuppressWarnings("unchecked")
               AsyncCallbackFuture<Object> callback = (AsyncCallbackFuture<Object>) in[last];
               Object[] request = Arrays.copyOf(in, last);
               callbacks.execute(() -> {
                  try {
                     callback.onResult(serve(prefix, method, request));
                  } catch (RuntimeException e) {
                     callback.onError(e);
                  }
               });
               return null;
            }));
   }

   private Object serve(String prefix, Method method, Object[] args) {
      checkAvailable();
      // An operation is served by the method named from the service and the operation, so
      // Item.find is served by itemFind. Any operation with no such method, such as Item.copy,
      // which the content library offers, fails here with UnsupportedOperationException.
      String name = prefix + Character.toUpperCase(method.getName().charAt(0))
            + method.getName().substring(1);
      try {
         Method operation = ContentLibrary.class.getDeclaredMethod(name,
               Arrays.copyOf(method.getParameterTypes(), args.length));
         return operation.invoke(this, args);
      } catch (InvocationTargetException e) {
         throw (RuntimeException) e.getCause();
      } catch (ReflectiveOperationException e) {
         throw new UnsupportedOperationException(method + " is not served", e);
      }
   }
}
