/*
 * Models a document sent for signature. Scalar state comes from entity properties, while the
 * signee and page lists are fetched on each call by sending RETRIEVE_LIST requests through the SDK
 * and filling a list from the response listener. getCurrentSignee builds on getOrderedSignees and
 * mySignee to pick who signs next, and getPageCount and getFirstPage build on getPages. The
 * creator wrapper is cached across calls, and parceling carries only the id and object id, so any
 * cache is rebuilt after unparceling.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SignatureFile extends BinderFile implements Parcelable
{
	private static final String logTag = SignatureFile.class.getSimpleName();
	/**
	 * Reused by getCreator for as long as the creator id property is unchanged.
	 */
	private BinderMember cachedCreator;

	public int getSignStatus() {
		return super.getPropertyIntValue("status");
	}
	
	@Override
	public BinderMember getCreator() {
		String id = super.getProperty("creator");
		// The wrapper is rebuilt only when the creator id changes and cleared when the id is
		// empty; the member is scoped to this file's object id.
		if (!StringUtils.isEmpty(id)) {
			if (cachedCreator == null
					|| !StringUtils.equals(cachedCreator.getId(), id)) {
				cachedCreator = new BinderMember();
				cachedCreator.setId(id);
				cachedCreator.setObjectId(mObjectId);
			}
		} else {
			cachedCreator = null;
		}

		return cachedCreator;
	}

	@Override
	public String getName() {
		return super.getProperty("name");
	}

	public String getFileName() {
		return super.getProperty("file_name");
	}

	public String getDescription(){
		return super.getProperty("description");
	}

	public String getOrderNumber(){
		return super.getProperty("order_number");
	}

	@Override
	public boolean isDeleted() {
		return super.getPropertyBoolValue("is_deleted");
	}

	@Override
	public long getCreatedTime() {
		return super.getPropertyLongValue("created_time");
	}

	@Override
	public long getUpdatedTime() {
		return super.getPropertyLongValue("updated_time");
	}

	public BinderSignee mySignee(){
		BinderSignee signee = null;
		// Builds a fresh wrapper on every call; returns null when no my_signee id is set.
		String id = super.getProperty("my_signee");
		if(!StringUtils.isEmpty(id)) {
			signee = new BinderSignee();
			signee.setId(id);
			signee.setObjectId(mObjectId);
		}
		return signee;
	}

	/**
	 * Returns the signee who signs next: in non-order mode the current user's own
	 * unsubmitted signee, otherwise the first unsubmitted signee in order.
	 * @return current signee, or null if all have submitted
	 */
	public BinderSignee getCurrentSignee(){
		// non-order mode
		if(isOrderSign() == false){
			BinderSignee myself = mySignee();
			if(myself != null && myself.isSubmitted() == false){
				return myself;
			}
		}

		// Reached in order mode, and in non-order mode when the user has no signee or has already
		// submitted; either way the first unsubmitted signee in list order is chosen.
		List<BinderSignee> signees = getOrderedSignees();
		for(BinderSignee signee: signees){
			if (!signee.isSubmitted()) {
				return signee;
			}
		}
		return null;
	}

	public boolean isOrderSign(){
		return super.getPropertyBoolValue("sign_by_order");
	}

	public List<BinderSignee> getOrderedSigneesToSign() {
		List<BinderSignee> returns = new ArrayList<>();
		List<BinderSignee> signees = getOrderedSignees();
		for(BinderSignee signee: signees){
			// Keeps only signees with at least one element assigned, preserving list order.
			if(signee.getElementCount() > 0) {
				returns.add(signee);
			}
		}
		return returns;
	}

	public List<BinderSignee> getOrderedSignees() {
		final List<BinderSignee> result = new ArrayList<>();
		JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
		// A new random request id is made for each call.
		String rId = UUID.randomUUID().toString();
		jsonRequest.setRequestId(rId);
		jsonRequest.setItemId(mId);
		jsonRequest.setObjectId(mObjectId);
		jsonRequest.addDataItem("property", "signee");

		mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {

			@Override
			public void onResponse(JsonResponse response, String objectId) {
				// The list is filled only inside this listener and only on SUCCESS; on any other
				// code it stays empty, and it holds entries only once the listener has run. Null
				// entries in the response are skipped, and order follows the response.
				if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
					List<JsonResponseData> signeeDatas = response.getDatas().datasWithKey("signee");
					for (JsonResponseData signeeData : signeeDatas) {
						if (signeeData != null) {
							String curId = signeeData.stringValueWithKey("id");
							BinderSignee signee = new BinderSignee();
							signee.setId(curId);
							signee.setObjectId(mObjectId);
							result.add(signee);
						}
					}
				}
			}
		});
		return result;
	}

	@Override
	public int getPageCount() {
		// Each call sends a full page retrieval request rather than reading a stored count.
		return getPages().size();
	}

	@Override
	public BinderPage getFirstPage() {
		List<BinderPage> pages = getPages();
		// Returns null when the retrieval yields no pages.
		if(pages.size()>0) {
			return pages.get(0);
		}else {
			return  null;
		}
	}

	@Override
	public boolean isServerFile() {
		return true;
	}

	@Override
	public List<BinderPage> getPages() {
		final List<BinderPage> objResult = new ArrayList<BinderPage>();
		String rId = UUID.randomUUID().toString();
		JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
		jsonRequest.setRequestId(rId);
		jsonRequest.setItemId(mId);
		jsonRequest.setObjectId(mObjectId);
		// Pages are retrieved and built the same way as signees, under the pages key.
		jsonRequest.addDataItem("property", "pages");

		mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {

			@Override
			public void onResponse(JsonResponse response, String objectId) {
				if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

					List<JsonResponseData> memberDatas = response.getDatas().datasWithKey("pages");
					for (JsonResponseData memberData : memberDatas) {
						if (memberData != null) {
							String memberId = memberData.stringValueWithKey("id");

							BinderPage page = new BinderPage();
							page.setId(memberId);
							page.setObjectId(mObjectId);
							objResult.add(page);
						}
					}
				}

			}
		});
		return objResult;

	}

	public boolean isSigning(){
		return super.getPropertyBoolValue("is_signing");
	}

	public void setSignStatus(boolean status) {
		JsonRequest jsonRequest = new JsonRequest("SIGNATURE_SET_SIGNING");
		String rId = UUID.randomUUID().toString();
		jsonRequest.setRequestId(rId);
		jsonRequest.setItemId(mId);
		jsonRequest.setObjectId(mObjectId);
		jsonRequest.addDataItem("is_signing", status);
		// The outcome is only logged: nothing is returned to the caller and no local property is
		// changed here.
		mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {

			@Override
			public void onResponse(JsonResponse response, String objectId) {
				if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
					Log.i(logTag, "setSignStatus: completed");
				} else {
					Log.e(logTag, "setSignStatus: errorCode={}, errorMsg={}",
							response.getErrorCode(), response.getErrorDescription());
				}
			}
		});
	}

	public BinderResource getConvertedPdf() {
		final String resourceId = super.getProperty("converted_pdf_resource");
		// A missing or empty resource id means there is no converted PDF, so null is returned.
		if (resourceId == null || resourceId.equals("")) {
			return null;
		}

		BinderResource resource = new BinderResource();
		resource.setId(resourceId);
		resource.setObjectId(mObjectId);
		return resource;
	}

	public BinderResource getConvertedCOC() {
		// Same null rule as getConvertedPdf, but reading converted_pdf_with_coc_resource.
		final String resourceId = super.getProperty("converted_pdf_with_coc_resource");
		if (resourceId == null || resourceId.equals("")) {
			return null;
		}

		BinderResource resource = new BinderResource();
		resource.setId(resourceId);
		resource.setObjectId(mObjectId);
		return resource;
	}

	public static final Parcelable.Creator<SignatureFile> CREATOR = new Parcelable.Creator<SignatureFile>() {
		@Override
		public SignatureFile createFromParcel(Parcel in) {
			// Reads the id and then the object id, the same order writeToParcel writes them;
			// swapping either side would mix up the two values.
			String id = in.readString();
			String objectId = in.readString();

			SignatureFile file = new SignatureFile();
			file.setId(id);
			file.setObjectId(objectId);
			return file;
		}

		@Override
		public SignatureFile[] newArray(int size) {
			return new SignatureFile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getId());
		dest.writeString(this.getObjectId());
	}

	public boolean isFinished(){
		// Both checks compare the raw status integer with the signature status constants.
		return getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_FINISHED;
	}

	public boolean isDeclined(){
		return getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_DECLINED;
	}

	public long getDueDate() {
		return super.getPropertyLongValue("due_date");
	}
}
