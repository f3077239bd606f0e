/*
 * Serves create, deploy and get requests for VM template library items, with the same three steps
 * in each: check the feature gate, validate the incoming identifier, then build an activity and
 * pass it with the caller's async context to the shared activity template. The result goes back
 * through that async context, not through a return value. Create also turns the library id into a
 * managed object reference.
 */
package com.vmware.vmtx.vapi;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcenter.vm_template.LibraryItemsProvider;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.external.ContentLibrary;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.activities.CreateVmtxItemActivity;
import com.vmware.vmtx.activities.DeployVmtxItemRootActivity;
import com.vmware.vmtx.activities.GetVmtxItemActivity;
import com.vmware.vmtx.activities.VmtxActivityTemplate;
import com.vmware.vmtx.utils.VmtxUtils;
import com.vmware.vmtx.validators.VmtxItemValidator;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("vmtxApiEndpoint")
public class VmtxLibraryItemServiceImpl implements LibraryItemsProvider {

    /**
     * Shared by all three operations, which each run exactly one activity through it.
     */
    private final VmtxActivityTemplate activityTemplate;
    private final FeatureManager featureManager;
    private final VmtxItemValidator vmtxItemValidator;

    @Autowired
    public VmtxLibraryItemServiceImpl(VmtxActivityTemplate activityTemplate,
            FeatureManager featureManager, VmtxItemValidator vmtxItemValidator) {
        this.activityTemplate = activityTemplate;
        this.featureManager = featureManager;
        this.vmtxItemValidator = vmtxItemValidator;
    }

    @Override
    public void create(LibraryItemsTypes.CreateSpec createSpec, AsyncContext<String> asyncContext) {
        // In every operation the feature check comes before validation and before any activity is
        // built.
        VmtxUtils.checkVmtxFeature(featureManager);

        this.vmtxItemValidator.validateLibraryId(createSpec.getLibrary());

        // This conversion comes after validation, so only an id that passed the library check is
        // converted; the type is fixed to ContentLibrary.
        ManagedObjectReference targetRef =
            IdUtils.toMoRef(ContentLibrary.class, createSpec.getLibrary(), null);

        // Each create call gets a new client token, so two identical specs still give two separate
        // activities.
        CreateVmtxItemActivity vmtxItemActivity = new CreateVmtxItemActivity(
            ActivityUtils.newClientToken(), createSpec, targetRef,
            asyncContext.getInvocationContext().getExecutionContext());
        activityTemplate.run(asyncContext, vmtxItemActivity);
    }

    @Override
    public void deploy(String templateLibraryItemId, LibraryItemsTypes.DeploySpec deploySpec,
            AsyncContext<String> asyncContext) {
        VmtxUtils.checkVmtxFeature(featureManager);
        this.vmtxItemValidator.validateLibraryItemId(templateLibraryItemId);
        // Unlike create, deploy passes the raw item id with no managed object reference or client
        // token.
        DeployVmtxItemRootActivity activity =
            new DeployVmtxItemRootActivity(templateLibraryItemId, deploySpec,
                asyncContext.getInvocationContext().getExecutionContext());
        activityTemplate.run(asyncContext, activity);
    }

    @Override
    public void get(String templateLibraryItemId, AsyncContext<LibraryItemsTypes.Info> asyncContext) {
        VmtxUtils.checkVmtxFeature(featureManager);
        this.vmtxItemValidator.validateLibraryItemId(templateLibraryItemId);
        // URI.create throws IllegalArgumentException on text that is not a valid URI, and get
        // passes no execution context.
        GetVmtxItemActivity activity =
            new GetVmtxItemActivity(URI.create(templateLibraryItemId));
        activityTemplate.run(asyncContext, activity);
    }
}
