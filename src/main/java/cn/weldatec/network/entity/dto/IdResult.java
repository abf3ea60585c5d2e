/*
 * Reads an id the server may send under address_id, pid or message_id; getId picks the first
 * non-null of these in that order and caches it in id, while setId overrides all three.
 */
package cn.weldatec.network.entity.dto;

import com.google.gson.annotations.SerializedName;

/***
 * IdResult<br>
 * FileName: IdResult.java 
 */
public class IdResult extends BaseDTO {

    private static final long serialVersionUID = 2772991975411332463L;
    @SerializedName("address_id")
    private String addressId;
    @SerializedName("pid")
    private String commentId;
    @SerializedName("message_id")
    private String messageId;
    private String id;

    public String getId() {
	// Because the parsed fields win over the cached id, setId must clear them, or a set id would
	// be replaced on the next call.
	if (addressId != null)
	    id = addressId;
	else if (commentId != null)
	    id = commentId;
	else if (messageId != null)
	    id = messageId;
	return id;
    }

    public void setId(String id) {
	this.id = id;
	this.addressId = null;
	this.commentId = null;
	this.messageId = null;
    }
}
