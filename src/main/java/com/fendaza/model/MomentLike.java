/*
 * Records one user's like on one moment, with its creation time, as a LitePal row. Nothing here
 * stops the same user liking the same moment twice.
 */
package com.fendaza.model;

import org.litepal.crud.DataSupport;

public class MomentLike extends DataSupport{

    private long momentId;
    private long ffUserId;
    private long createTime;

    public long getMomentId() {
        return momentId;
    }

    public void setMomentId(long momentId) {
        this.momentId = momentId;
    }

    public long getFfUserId() {
        return ffUserId;
    }

    public void setFfUserId(long ffUserId) {
        this.ffUserId = ffUserId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

}
