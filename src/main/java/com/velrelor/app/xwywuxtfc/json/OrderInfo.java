/*
 * Holds one order record, made up of order and payment codes, purchase type and period labels,
 * three timestamps and a status. It is a Serializable bean: each getter returns its field and each
 * setter overwrites it, with no derived values or checks.
 */
package com.velrelor.app.xwywuxtfc.json;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    /**
     * id is a primitive int, so it reads 0 until set.
     */
    private int id;
    private String order_code;
    private String pay_code;
    private String buy_type_name;
    private String buy_time_name;
    /**
     * buy_time is kept as a String, while pay_time, end_time and create_time are Long values, and
     * nothing here converts between the two forms.
     */
    private String buy_time;
    private String buy_type;
    /**
     * buy_type_id and buy_type_id_name are independent strings, so setting one does not update the
     * other.
     */
    private String buy_type_id;
    private String buy_type_id_name;
    /**
     * These timestamps are boxed Long values and stay null until set. Unboxing a null value into a
     * long throws NullPointerException, and this class does not fix the unit.
     */
    private Long pay_time;
    private Long end_time;
    private Long create_time;
    /**
     * order_status reads 0 until set, so an unset status cannot be told apart from a status of 0,
     * and the setter accepts any int.
     */
    private int order_status;

    public String getBuy_type_id() {
        return buy_type_id;
    }

    public void setBuy_type_id(String buy_type_id) {
        this.buy_type_id = buy_type_id;
    }

    public String getBuy_type_id_name() {
        return buy_type_id_name;
    }

    public void setBuy_type_id_name(String buy_type_id_name) {
        this.buy_type_id_name = buy_type_id_name;
    }

    public String getBuy_type() {
        return buy_type;
    }

    public void setBuy_type(String buy_type) {
        this.buy_type = buy_type;
    }

    public int getOrder_status() {
        return order_status;
    }

    public void setOrder_status(int order_status) {
        this.order_status = order_status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getPay_code() {
        return pay_code;
    }

    public void setPay_code(String pay_code) {
        this.pay_code = pay_code;
    }

    public String getBuy_type_name() {
        return buy_type_name;
    }

    public void setBuy_type_name(String buy_type_name) {
        this.buy_type_name = buy_type_name;
    }

    public String getBuy_time_name() {
        return buy_time_name;
    }

    public void setBuy_time_name(String buy_time_name) {
        this.buy_time_name = buy_time_name;
    }

    public String getBuy_time() {
        return buy_time;
    }

    public void setBuy_time(String buy_time) {
        this.buy_time = buy_time;
    }

    public Long getPay_time() {
        return pay_time;
    }

    public void setPay_time(Long pay_time) {
        this.pay_time = pay_time;
    }

    public Long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Long end_time) {
        this.end_time = end_time;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    @Override
    public String toString() {
        // Null Long timestamps print as null, and String fields are wrapped in single quotes, so
        // an unset order_code prints as order_code='null'.
        return "OrderInfo{" +
                "id=" + id +
                ", order_code='" + order_code + '\'' +
                ", pay_code='" + pay_code + '\'' +
                ", buy_type_name='" + buy_type_name + '\'' +
                ", buy_time_name='" + buy_time_name + '\'' +
                ", buy_time='" + buy_time + '\'' +
                ", buy_type='" + buy_type + '\'' +
                ", buy_type_id='" + buy_type_id + '\'' +
                ", buy_type_id_name='" + buy_type_id_name + '\'' +
                ", pay_time=" + pay_time +
                ", end_time=" + end_time +
                ", create_time=" + create_time +
                ", order_status=" + order_status +
                '}';
    }
}
