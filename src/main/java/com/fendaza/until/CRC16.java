/*
 * Computes a 16-bit CRC over every byte, starting from 0xFFFF and returned as a signed short, so
 * an empty array gives -1.
 */
package com.fendaza.until;

public class CRC16{
    public static short crc16_compute(byte[] p_data){
    	
        int i;
        short crc =(short)0xFFFF;

        for (i=0; i<p_data.length; i++){
            crc = (short) ((crc >> 8&0XFF) | (crc << 8&0XFF00));
            crc ^=(short)(p_data[i]&0XFF);
            crc ^=(byte)((crc&0XFF)>>4)&0XFF;
            crc ^= ((crc<<8)<<4);
            crc ^= (((crc&0XFF)<<4)<<1);
        }
        return crc;
    }
}
