/*
 * Models an organization unit whose id and name come from the SDK property store, and whose
 * sub-units are fetched with a RETRIEVE_LIST request for org_units. The sub-unit list is kept on
 * the instance and only grows: each reply adds units whose ids are not yet present, as checked by
 * getGroupUnit. getParent builds a fresh unit from the parent property on each call.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BizGroupUnit extends EntityBase {

    /**
     * Sub-units accumulated across calls to getSubUnits; entries are added but never removed.
     */
    private List<BizGroupUnit> mSubUnits;
    
    public String getUnitId() {
        return super.getProperty("id");
    }
    
    public String getName() {
        return super.getProperty("name");
    }
    
    /**
     * Returns the same list instance every time. The list reflects whatever replies have been
     * merged into it by the time the caller reads it.
     */
    public List<BizGroupUnit> getSubUnits() {
        if (mSubUnits == null) {
            mSubUnits = new ArrayList<BizGroupUnit>();
        }
        
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(super.getObjectId());
        req.setItemId(super.getId());
        req.addDataItem("property", "org_units");
        mBinderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            public void onResponse(JsonResponse response, String sessionId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                
                if ( code != JsonResponse.ResponseCodeType.SUCCESS ) {
                    return;
                }
                
                // Get org units data
                JsonResponseData datas = response.getDatas();
                if (datas == null) {
                    return;
                }
                
                List<JsonResponseData> dataList = datas.datasWithKey("org_units");
                if (dataList == null) {
                    return;
                }
                for (JsonResponseData data : dataList) {
                    String id = data.stringValueWithKey("id");
                    
                    // Skips ids already in the list, so repeated calls do not duplicate units.
                    BizGroupUnit unit = getGroupUnit(id);
                    if (unit == null) {
                        unit = new BizGroupUnit();
                        unit.setObjectId(BizGroupUnit.this.getObjectId());
                        unit.setId(id);
                        mSubUnits.add(unit);
                    }
                }

            }
        });
        
        return mSubUnits;
    }
    
    /**
     * Returns a new unit even when the parent property is null or empty, so callers must check its
     * id.
     */
    public BizGroupUnit getParent() {
        String id = super.getProperty("parent");
        BizGroupUnit unit = new BizGroupUnit();
        unit.setObjectId(getObjectId());
        unit.setId(id);
        return unit;
    }
    
    /**
     * Linear search by id. StringUtils.equals is null-safe, so a null id matches a unit whose id
     * is also null.
     */
    private BizGroupUnit getGroupUnit(String id) {
        if (mSubUnits == null || mSubUnits.isEmpty()) {
            return null;
        }
        
        for (BizGroupUnit unit: mSubUnits) {
            if ( StringUtils.equals(unit.getId(), id) ) {
                return unit;
            }
        }
        
        return null;
    }
}
