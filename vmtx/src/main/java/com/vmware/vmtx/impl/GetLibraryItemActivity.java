/*
 * Loads a content library item and its library, and for items of type "vm-template" also looks up
 * the linked VMTX id, returning everything as a VmtxItemModel. The phases run in a fixed order:
 * the item fetch must come first because its library id drives the library fetch. Both models are
 * kept in fields for the final result. Items of any other type, and template items whose VMTX id
 * lookup fails with NotFound, finish with a model that has no VMTX id. Any other lookup failure
 * ends the activity with the unwrapped cause.
 */
package com.vmware.vmtx.impl;

import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.model.VmtxItemModel;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
class GetLibraryItemActivity extends SimpleActivity<VmtxItemModel> {

    private static final Logger logger = LoggerFactory.getLogger(GetLibraryItemActivity.class);

    private static final GetLibraryItemActivity PHASES = Phases.of(GetLibraryItemActivity.class);

    private static final String GET_ITEM_FUTURE = "get-item-future";
    private static final String GET_LIBRARY_FUTURE = "get-library-future";
    private static final String GET_VMTX_ID_FUTURE = "get-vmtx-id-future";

    /**
     * The qualifiers select the specific Library and Item beans that this activity calls.
     */
    @Autowired
    @Qualifier("vmtxLibrary")
    private Library library;

    @Autowired
    @Qualifier("vmtxLibraryItem")
    private Item item;

    @Autowired
    private VmTemplateService vmTemplateService;

    private URI itemId;
    private ItemModel itemModel;
    private LibraryModel libraryModel;

    public GetLibraryItemActivity() {
    }

    public GetLibraryItemActivity(URI itemId) {
        // Generate an ActivityId for the activity and set it as parent activity id.
        super(ActivityUtils.generateId(), ActivityUtils.generateId());
        this.itemId = itemId;
    }

    @Override
    public Phase phaseBegin() {
        // The future serves as the callback of the asynchronous get and is registered so that the
        // next phase can read the ItemModel.
        AsyncCallbackFuture<ItemModel> future = new AsyncCallbackFuture<ItemModel>();
        item.get(itemId.toString(), future);
        registerFuture(GET_ITEM_FUTURE, future);

        return PHASES.phaseGetItemFutureResult();
    }

    public Phase phaseGetItemFutureResult() {
        // itemModel is kept in a field because its library id is used right away and its type is
        // checked in the next phase.
        itemModel = getUncheckedFutureResult(GET_ITEM_FUTURE);

        AsyncCallbackFuture<LibraryModel> future = new AsyncCallbackFuture<LibraryModel>();
        library.get(itemModel.getLibraryId(), future);
        registerFuture(GET_LIBRARY_FUTURE, future);

        return PHASES.phaseGetLibraryFutureResult();
    }

    public Phase phaseGetLibraryFutureResult() {
        libraryModel = getUncheckedFutureResult(GET_LIBRARY_FUTURE);

        // The constant comes first, so a null type is treated as not being a template rather than
        // throwing.
        if ("vm-template".equals(itemModel.getType())) {
            return registerGetVmtxIdFuture();
        }

        logger.info("Item {} is not a VMTX type: {}", itemId, itemModel.getType());
        return finish(new VmtxItemModel(itemModel, libraryModel));
    }

    private Phase registerGetVmtxIdFuture() {
        Future<URI> future = vmTemplateService.findVmtxId(itemId);
        registerFuture(GET_VMTX_ID_FUTURE, future);

        return PHASES.phaseGetVmtxIdResult();
    }

    public Phase phaseGetVmtxIdResult() {
        try {
            URI vmtxId = getFutureResult(GET_VMTX_ID_FUTURE);
            logger.info("Item {} has VMTX id: {}", itemId, vmtxId);

            return finish(new VmtxItemModel(itemModel, libraryModel, vmtxId));
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            // NotFound here means the template item has no VMTX id, which is a normal result
            // rather than an error.
            if (cause instanceof NotFound) {
                logger.info("Item {} does not have VMTX id", itemId);
                return finish(new VmtxItemModel(itemModel, libraryModel));
            }

            logger.error("Failed to get VMTX id for item {}", itemId, cause);
            return finish(cause);
        }
    }
}
