package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Status complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Status">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="msg" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="code" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Status", propOrder = {
    "msg",
    "code",
    "id",
    "className"
})
@XmlSeeAlso({
    // Listing the subtype here lets JAXB bind StringStatus content through a field declared as
    // StatusType, reading it by xsi:type.
    StringStatusType.class
})
public class StatusType
    extends RegisteredObjectType
    implements Serializable
{

    // This field is optional (minOccurs 0), so null drops the element.
    protected String msg;
    // code and id are primitives and always marshal, with 0 when unset; msg and className are
    // optional and left out when null.
    protected long code;
    protected long id;
    protected String className;

    /**
     * アプリケーション依存のメッセージ文字列を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMsg() {
        return msg;
    }

    /**
     * アプリケーション依存のメッセージ文字列を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMsg(String value) {
        this.msg = value;
    }

    /**
     * 状態コード（エラーコード）を取得します。
     * 
     */
    public long getCode() {
        return code;
    }

    /**
     * 状態コード（エラーコード）を設定します。
     * 
     */
    public void setCode(long value) {
        this.code = value;
    }

    /**
     * メッセージ番号（メッセージID）を取得します。
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * メッセージ番号（メッセージID）を設定します。
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * アプリケーション依存の文字列を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * アプリケーション依存の文字列を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

}
