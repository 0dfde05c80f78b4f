/*
 * Plain record of one image in a moments post, with its position index.
 */
package com.fendaza.watchassistant;

public class MomentsPicture {
	public long	_id  ; 
	public long	momentspic_id  ; 
	public long	moments_id  ; 
	public long	ff_user_id  ; 
	public long	create_time  ; 
	public String	momentspic_url  ; 
	public int pic_index ;
}
