package com.fendaza.watchassistant;

/**
 * 相册。
 *
 */
public class Album 
{
    /** ID. */
    public long albumid; 
    
    /** 图片地址。 */
    public String picurl;
}
