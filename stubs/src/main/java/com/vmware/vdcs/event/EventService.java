// Stand-in for vdcs' service posting events to vCenter: the posted events are kept in memory
// and can be read back.
package com.vmware.vdcs.event;

import com.google.common.util.concurrent.Futures;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class EventService {
   private final List<PostedEvent> events = new CopyOnWriteArrayList<>();

   public Future<Void> postEvent(String eventTypeId, Map<String, Object> arguments,
         String userName, EventContext context, String targetName,
         ManagedObjectReference targetRef, Event.EventSeverity severity, String message) {
      events.add(new PostedEvent(eventTypeId, arguments, userName, targetName, targetRef,
            severity));
      return Futures.immediateFuture(null);
   }

   public List<PostedEvent> getEvents() {
      return new ArrayList<>(events);
   }

   @Getter
   @Setter
   @ToString
   public static class EventContext {
      private ManagedObjectReference vmRef;
   }

   @Getter
   @ToString
   @AllArgsConstructor
   public static class PostedEvent {
      private final String eventTypeId;
      private final Map<String, Object> arguments;
      private final String userName;
      private final String targetName;
      private final ManagedObjectReference targetRef;
      private final Event.EventSeverity severity;
   }
}
