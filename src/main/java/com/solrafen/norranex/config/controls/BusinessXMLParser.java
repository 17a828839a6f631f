/*
 * Builds a list of Business objects, each with its phones, emails and addresses, plus a reported
 * total, from a businesses XML document read by a SAX parser. startElement pushes the element name
 * onto a slash-joined path and creates the object that element opens. characters stores text into
 * the open object, choosing the field by element name and parent path. endElement pops the path
 * and attaches each finished child to its business and each finished business to the list. Read
 * getBizList and getTotal only after parsing ends, since all methods share this mutable state.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusinessXMLParser extends DefaultHandler {

    private ArrayList<Business> bizList;

    /**
     * Name of the most recently started element; it is not cleared on end tags, so text that
     * follows a closing tag is told apart only by the path.
     */
    private String curElement = "";
    /**
     * Open elements joined by slashes, e.g. /businesses/business/phones/phone/number while inside
     * a phone number.
     */
    private StringBuilder curPath;
    private Business curBiz = null;
    private Phone curPhone = null;
    private Email curEmail = null;
    private Address curAddress = null;

    private int total = 0;
    private String val;
    /**
     * True once some text of the current element has arrived, so later chunks are appended to val
     * instead of replacing it.
     */
    private boolean isProcessingCharacters;

    public BusinessXMLParser() {
        super();
        this.curPath = new StringBuilder();
        this.bizList = new ArrayList<Business>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Relies on localName, which SAX fills only when the parser is namespace aware.
        curElement = localName;
        curPath.append("/" + curElement);
        isProcessingCharacters = false;

        if (curElement.equals("business")) {
            this.curBiz = new Business();
        } else if (curBiz != null) {

            if (curElement.equals("phones")) {
                if (this.curBiz.getPhones() == null) {
                    ArrayList<Phone> phoneList = new ArrayList<Phone>();
                    this.curBiz.setPhones(phoneList);
                }
            } else if (curElement.equals("emails")) {
                if (this.curBiz.getEmails() == null) {
                    ArrayList<Email> emailList = new ArrayList<Email>();
                    this.curBiz.setEmails(emailList);
                }
            } else if (curElement.equals("addresses")) {
                if (this.curBiz.getAddresses() == null) {
                    ArrayList<Address> addresslList = new ArrayList<Address>();
                    this.curBiz.setAddresses(addresslList);
                }
            } else if (curElement.equals("phone")) {
                this.curPhone = new Phone();
            } else if (curElement.equals("email") && "/businesses/business/emails/email".equals(curPath.toString())) {
                this.curEmail = new Email();
            } else if (curElement.equals("address")) {
                this.curAddress = new Address();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several calls; each call re-stores the text
        // gathered so far, so the last call sets the full value.
        if (!isProcessingCharacters)
            val = new String(ch, start, length);
        else
            val = val + new String(ch, start, length);
        isProcessingCharacters = true;

        // Throws NumberFormatException if the text is not an integer; total stays 0 when the
        // element is absent.
        if (curPath.toString().equals("/businesses/total")) {
            if (curElement.equals("total")) {
                this.total = Integer.parseInt(val.trim());
            }
        }

        if (curBiz != null) {
            // Drops the last segment, e.g. /businesses/business/phones/phone/number gives
            // /businesses/business/phones/phone. Whitespace between a business's children has
            // parent /businesses and matches no branch.
            String parentNode = curPath.substring(0, curPath.lastIndexOf("/"));

            if (parentNode.equals("/businesses/business")) {
                if (curElement.equals("id")) {
                    this.curBiz.setId(val);
                } else if (curElement.equals("appId")) {
                    this.curBiz.setAppId(val);
                } else if (curElement.equals("name")) {
                    // Markup is stripped first, then HTML entities such as &amp; are decoded.
                    this.curBiz.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(val)));
                } else if (curElement.equals("url")) {
                    this.curBiz.setUrl(val);
                } else if (curElement.equals("logo")) {
                    this.curBiz.setLogo(val);
                } else if (curElement.equals("description")) {
                    this.curBiz.setDescription(StringEscapeUtils.unescapeHtml4(Utils.removeTags(val)));
                }
            } else if (parentNode.equals("/businesses/business/phones/phone")) {
                if (curElement.equals("id")) {
                    this.curPhone.setId(val);
                } else if (curElement.equals("businessId")) {
                    this.curPhone.setBusinessId(val);
                } else if (curElement.equals("number")) {
                    this.curPhone.setNumber(val.trim());
                } else if (curElement.equals("type")) {
                    this.curPhone.setType(val);
                }
            } else if (parentNode.equals("/businesses/business/emails/email")) {
                if (curElement.equals("id")) {
                    this.curEmail.setId(val);
                } else if (curElement.equals("businessId")) {
                    this.curEmail.setBusinessId(val);
                } else if (curElement.equals("email")) {
                    this.curEmail.setEmail(val.trim());
                }
            } else if (parentNode.equals("/businesses/business/addresses/address")) {
                if (curElement.equals("id")) {
                    this.curAddress.setId(val);
                } else if (curElement.equals("businessId")) {
                    this.curAddress.setBusinessId(val);
                } else if (curElement.equals("city")) {
                    this.curAddress.setCity(val);
                } else if (curElement.equals("country")) {
                    this.curAddress.setCountry(val);
                } else if (curElement.equals("postalCode")) {
                    this.curAddress.setPostalCode(val);
                } else if (curElement.equals("region")) {
                    this.curAddress.setRegion(val);
                } else if (curElement.equals("street")) {
                    this.curAddress.setStreet(val);
                } else if (curElement.equals("latitude")) {
                    // Double.valueOf throws NumberFormatException on non-numeric text.
                    this.curAddress.setLatitude(Double.valueOf(val));
                } else if (curElement.equals("longitude")) {
                    this.curAddress.setLongitude(Double.valueOf(val));
                } else if (curElement.equals("distance")) {
                    this.curAddress.setDistance(val);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        isProcessingCharacters = false;
        // Deletes from the slash before the last occurrence of the closing name, e.g. closing
        // phone turns /businesses/business/phones/phone into /businesses/business/phones.
        curPath.delete(curPath.lastIndexOf(localName) - 1, curPath.length());

        // End tags outside a business, such as total, change only the path.
        if (curBiz != null) {
            if (localName.equals("business")) {
                this.bizList.add(curBiz);
                this.curBiz = null;
            } else if (localName.equals("phone")) {
                // Expects an enclosing phones element to have created the list in startElement.
                this.curBiz.getPhones().add(this.curPhone);
                this.curPhone = null;
            } else if (localName.equals("email")) {
                // The path is already popped, so the inner email field leaves .../emails/email and
                // is skipped; only the outer email leaves .../emails.
                if ("/businesses/business/emails".equals(curPath.toString())) {
                    this.curBiz.getEmails().add(this.curEmail);
                    this.curEmail = null;
                }
            } else if (localName.equals("address")) {
                this.curBiz.getAddresses().add(this.curAddress);
                this.curAddress = null;
            }
        }
    }

    /**
     * Returns the handler's own list, filled in document order.
     */
    public ArrayList<Business> getBizList() {
        return this.bizList;
    }

    /**
     * Value taken from the document, not the number of parsed businesses.
     */
    public int getTotal() {
        return this.total;
    }
}
