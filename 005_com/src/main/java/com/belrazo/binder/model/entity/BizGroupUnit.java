/*
 * Models an organizational unit whose fields are read from entity properties and whose children
 * are fetched asynchronously. getSubUnits sends a RETRIEVE_LIST request for org_units and
 * immediately returns the shared subUnits list. The response callback appends child units to that
 * list later, so callers see them only through that same list afterward. Child and parent units
 * are new instances that share this unit's object id and carry only an id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BizGroupUnit extends EntityBase {
    /**
     * Created lazily by getSubUnits and only appended to by its callback, so units absent from a
     * later response are never dropped.
     */
    private List<BizGroupUnit> subUnits;

    /**
     * Linear scan by id. StringUtils.equals is null-safe, so a null id matches a child whose id is
     * also null. An empty list or no match yields null.
     */
    private BizGroupUnit findSubUnitById(String unitId) {
        if (subUnits != null && !subUnits.isEmpty()) {
            for (BizGroupUnit subUnit : subUnits) {
                if (StringUtils.equals(subUnit.getId(), unitId)) {
                    return subUnit;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public String getUnitId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public List<BizGroupUnit> getSubUnits() {
        if (subUnits == null) {
            subUnits = new ArrayList<BizGroupUnit>();
        }
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(super.getObjectId());
        req.setItemId(super.getId());
        req.addDataItem("property", "org_units");

        // The request is asynchronous, so this method can return before onResponse runs, and a
        // first call may return an empty list.
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String id) {
                if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData result = resp.getDatas();
                    if(result!=null) {
                        List<JsonResponseData> dataList = result.datasWithKey("org_units");
                        for(JsonResponseData data : dataList) {
                            String subUnitId = data.stringValueWithKey("id");
                            // Ids already cached are skipped, so repeated calls do not duplicate
                            // children.
                            if (findSubUnitById(subUnitId) == null) {
                                BizGroupUnit childUnit = new BizGroupUnit();
                                childUnit.setObjectId(getObjectId());
                                childUnit.setId(subUnitId);
                                subUnits.add(childUnit);
                            }
                        }
                    }
                }
            }
        });
        return subUnits;
    }

    public BizGroupUnit getParent() {
        String unitId = super.getProperty("parent");
        BizGroupUnit unit = new BizGroupUnit();
        unit.setObjectId(this.getObjectId());
        unit.setId(unitId);
        return unit;
    }

    public float getOrderNumber() {
        // Units without an order_number report Float.MAX_VALUE, the largest float.
        return getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }
}
