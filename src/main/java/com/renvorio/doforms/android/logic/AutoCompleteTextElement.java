/*
 * Copies a chosen record's text values into form instance nodes: populateValues maps a field name
 * to its raw text, and searchName picks which value stands for the record as its text. populate2
 * writes by matching populateNames against node names, while populate walks a node-to-name map,
 * keeps only nodes under the parent of the question the shared form controller is on, and writes a
 * value only when isValidAnswer accepts it. isValidAnswer moves the shared controller to the form
 * start, scans the questions to find the node, checks the text by data type, then jumps back to
 * where it began. parseDateTime and its two helpers turn month/day/year and hour:minute[:second]
 * text into Date values for both the check and the write.
 */
package com.renvorio.doforms.android.logic;

import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class AutoCompleteTextElement {

	String searchName = "";
	List<String> populateNames = new ArrayList<String>();
	/**
	 * Field name to raw text; read by both populate paths and by getSearchText.
	 */
	Hashtable<String,String> populateValues = new Hashtable<String, String>();
	List<TreeElement> populateTreeElement = new ArrayList<TreeElement>();
	
	/**
	 * Node to its key in populateValues; used by populate and null unless the three-argument
	 * constructor set it.
	 */
	Hashtable<TreeElement, String> populateTreeElement2 = null;
	
	public AutoCompleteTextElement() {
	}
	
	/**
	 * Builds an instance for populate; this is the only code that sets populateTreeElement2, which
	 * populate reads without a null check.
	 */
	public AutoCompleteTextElement(String searchName, Hashtable<String,String> populateValues, Hashtable<TreeElement, String> populateTreeElement2){
		this.searchName = searchName;
		this.populateValues = populateValues;
		this.populateTreeElement2 = populateTreeElement2;
		
	}
	
	/**
	 * Builds an instance for populate2, which pairs populateNames with populateTreeElement by node
	 * name.
	 */
	public AutoCompleteTextElement(String searchName, List<String> populateNames, 
			                       Hashtable<String,String> populateValues,
			                       List<TreeElement> populateTreeElement) {
		this.searchName = searchName;
		this.populateNames = populateNames;
		this.populateValues = populateValues;
		this.populateTreeElement = populateTreeElement;


	}	
	
	public void setSearchName(String searchName){
		
		this.searchName = searchName;
		
	}

	/**
	 * For each name, sets the first node in populateTreeElement whose name matches, parsing the
	 * raw text with that node's data type; a name with no matching node is skipped, and the break
	 * means a later node with the same name is never written. Nothing here checks the value or
	 * where the node sits in the form.
	 */
	public void populate2(){
		for (String name : populateNames){
			
			for (TreeElement te : populateTreeElement){
				
				if (name.equals(te.getName())){
					
					te.setValue(XFormAnswerDataParser.getAnswerData(populateValues.get(name), te.dataType));
					
					Log.i("AutoCompleteTextElement", "name: " + name + ", value: " + (te.getValue() == null ? null : te.getValue().getDisplayText()));
					
					break;
				}
				
			}
			
		}
		
	}
	
	/**
	 * Needs populateTreeElement2 set, else keys() throws; it reads the current question from the
	 * static controller, so a form must be open at that question.
	 */
	public void populate() {
	
		Enumeration<TreeElement> en = populateTreeElement2.keys(); 
		
		String value;
		
		IAnswerData data;

		FormEntryModel formEntryModel = FormEntryActivity.mFormEntryController.getModel();
		FormDef fd = formEntryModel.getFormDef();
    	FormIndex currentIndex = formEntryModel.getCurrentIndex();


	    // Only descendants of this parent pass hasParent, so nodes in other groups or repeat
	    // instances stay untouched.
	    TreeElement instanceNode = fd.getInstance().resolveReference(currentIndex.getReference());
 		TreeElement parent = instanceNode.getParent();


		while (en.hasMoreElements()) {  
			// Each node has its own try, so a failure is logged and the loop goes on to the next
			// node.
			try {
				TreeElement te = en.nextElement();
				String name = populateTreeElement2.get(te);
				// This first parse is what isValidAnswer checks for single-choice nodes; the typed
				// branches below may replace it before the write.
				data =  XFormAnswerDataParser.getAnswerData(populateValues.get(name), te.dataType);
				
				if (te != null && hasParent(parent, te) && isValidAnswer(te, data, populateValues.get(name))) {		
					

					value = populateValues.get(name);
					
					// date
					if (te.dataType == 4 && value != null) {
						data = new DateData(parseDateTime(value));
					}		
					// date and time
					if (te.dataType == 6 && value != null) {
						data = new DateTimeData(parseDateTime(value));
					}	
					// time
					if (te.dataType == 5 && value != null) {
						data = new TimeData(parseDateTime(value));
					}		
					// whole number
					if (te.dataType == 2 && value != null) {
						// BigDecimal accepts decimal text and longValue drops the fraction, so
						// "12.7" is stored as 12 and "1e3" as 1000.
						try {
			                Long i = new BigDecimal(value).longValue();
			                data = new LongData(i);		                
			                
			            } catch (NumberFormatException nfe) {
			            	data = null;
			            }
			        }	
					
					// multiple choice
					if (te.dataType == 8) {	

						// isValidAnswer works on its own parse, so the selection list written here
						// is built again from the same text.
						value = value.replace("<br>", " ");
						data = XFormAnswerDataParser.getAnswerData(value, te.dataType);

					}				
					
					Log.i("AutoCompleteTextElement", "populate name: " + name + ", value: " + value);
	
					// The value written may be null when a whole-number text fails to parse.
					te.setValue(data);				
				}
			} catch (Exception e) {
				Log.e("AutoCompleteTextElement","populate error :");
				e.printStackTrace();
			}	
			
		}

		
	}
	
	
	/**
	 * Returns true unless the node is found among the form's questions and its text fails the
	 * check for its data type; a node the scan never reaches, or a type with no case below, counts
	 * as valid. An exception, OutOfMemoryError or StackOverflowError gives false. The shared
	 * controller is moved to the form start and put back at originalIndex after the scan and its
	 * catches.
	 */
	private boolean isValidAnswer(TreeElement droneTreeElement, IAnswerData data, String value) {

		boolean ret = false;
		FormEntryController fc = FormEntryActivity.mFormEntryController;		
		FormEntryModel formEntryModel = fc.getModel();
    	FormIndex originalIndex = formEntryModel.getCurrentIndex();

	
		try {
			// Each pass advances before checking, so the beginning marker itself is never
			// examined.
			fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex currentIndex = formEntryModel.getCurrentIndex();

			ret = true;
            
			do {
				
				currentIndex = formEntryModel.getFormDef().incrementIndex(currentIndex);

				// Only questions are checked
				if (formEntryModel.getElementType(currentIndex) != FormEntryController.EVENT_QUESTION) {
					// In a do-while, continue goes to the isInForm test, so the scan still ends at
					// the form's end.
					continue;
				}

				TreeElement instanceNode = formEntryModel.getFormDef().getInstance().resolveReference(currentIndex.getReference());
				
				// Matched by object identity within the same instance tree; if several indices
				// resolve to the node, the last one's result is kept.
				if (instanceNode == droneTreeElement){

					// a missing value leaves the answer valid
					boolean validate = true;
					
		                // The prompt is used only for its choice list in the select cases.
		                FormEntryPrompt fp = formEntryModel.getQuestionPrompt(currentIndex);  
		                switch (instanceNode.dataType) {
		                case 2: // whole number
		                	if (value == null) {
		                		break;		                		
		                	}
		                    try {
		                        Long i = new BigDecimal(value).longValue();
		                        
		                    } catch (NumberFormatException nfe) {
		                        validate = false;
		                    }
		                    break;
		                case 6: // date and time
		                case 4: // date

		                	if (value == null) {
		                		break;		                		
		                	}		                	
		                	// Text without a slash is rejected before parsing, so a bare time like
		                	// "15:50" fails here, while "12/02/2011 15:50:40" passes for both date
		                	// types.
		                	if (value.contains("/")){
		                		if (parseDateTime(value) == null) {
			                		validate = false;
			                		
			                		break;		                					                			
		                		}
		                	}
		                	else {
		                		validate = false;
		                		
		                		break;
		                	}
		                	
		                	break;

		                case 5: // time
		                	if (value == null) {
		                		break;		                		
		                	}		                	
		                	
		                	// "15:50" passes, and so does "12/02/2011 15:50", because
		                	// parseDateTime splits at the space and parses both parts.
		                	if (value.contains(":")){
		                		if (parseDateTime(value) == null) {
			                		validate = false;
			                		break;		                					                			
		                		}		                		
		                	}
		                	else {
		                		validate = false;
		                		break;
		                	}
		                	
		                	break;
		                case 10: // geopoint
		                    if (value == null) {
	                    		break;		                		
	                    	}		                	
		                	
		        			// Needs exactly four numbers split by single spaces, such as "12.5
		        			// -3.2 100 5"; two spaces in a row add an empty part, which changes
		        			// the count or fails the parse.
		        			String[] sArray = value.split(" ");
		        			if (sArray.length == 4) {
		            			try {
		            				double gpsX = Double.parseDouble(sArray[0]);
		            				double gpsY = Double.parseDouble(sArray[1]);
		            				double allType1 = Double.parseDouble(sArray[2]);
		            				double allType2 = Double.parseDouble(sArray[3]);
		                    		
		        				} catch (Exception e) {
		        					e.printStackTrace();	
		        					validate = false;
		        					break;
		        				}		        				
		        				
		        				break;
		        				
		        			}
		        			
		        			validate = false;
		        			break;
		        			
		                case 7: // single choice
		        			
		        			Vector<SelectChoice> choices2 = fp.getSelectChoices();
		        			
		        			// Becomes true only when a choice value equals the parsed selection;
		        			// null data gives a null myValue, so null text or an empty choice list
		        			// ends false, unlike the other types.
		        			validate = false;
		        			for (int i = 0; i < choices2.size(); i++) {
		        				
		        				SelectChoice choice = choices2.get(i);
		        				
		        				String choiceValue = choice.getValue();
		        				String myValue = null;
		        				if (data != null) {
			        				Selection selection = (Selection) data.getValue();
			        				
			        				myValue = selection.getValue();
		        					
		        				}
		        				
		        				if (choiceValue.equals(myValue)) {
		        					validate = true;
		        					break;
		        				}
		        				validate = false;
		        			}		  
		        			
		        			break;
		        			
		                case 8: // multiple choice
		                	
		        			// A null value throws here, and the outer catch returns false.
		        			value = value.replace("<br>", " ");
		        			
		        			data = XFormAnswerDataParser.getAnswerData(value, instanceNode.dataType);		        			


		        			Vector<SelectChoice> choices = fp.getSelectChoices();
		        			
		        			Vector<Selection> mSelections;
		        			
		        			
		        			// When data is null the list is empty, and data.setValue below throws,
		        			// so the result is false.
		        			if (data == null) {        				
		        				mSelections = new Vector<Selection>();

		        			} 
		        			else {
		        				mSelections =  (Vector<Selection>) data.getValue();
		        			}
		        			

		        			boolean isMatched;

		        			//get rid of bad values
		        			ArrayList<Selection> removeSelections = new ArrayList<Selection>();
		        			
		        			for (int i=0;i<mSelections.size();i++) { 
		        				
		        				isMatched = false;		        				
		        				for (int c = 0; c < choices.size(); c++) {	
		        					
		        					if (choices.get(c).getValue().equals(mSelections.elementAt(i).getValue())) {
		        						isMatched = true;		
		        					
		        						break;
		        					}
		        					
		        				}	
		        				
		        				if (!isMatched) {
			        				removeSelections.add(mSelections.elementAt(i));
	
		        				}	
		        				
		        			}
		        			
		        			for (Selection s : removeSelections) {
		        				Log.i("AutoCompleteTextElement", "isValidAnswer remove item: " + s.getValue());
		        				
		        				mSelections.remove(s);
		        			}
		        			
		        			
		        			data.setValue(mSelections);
		        			

		        			validate = (mSelections.size() > 0);
		        			break;

		                default:
		                	break;
		                    
		            }
		            
		            ret = validate;
				}
            
			} while (currentIndex.isInForm());

		} catch (java.lang.OutOfMemoryError e) {
			Log.i("AutoCompleteTextElement","isValidAnswer OutOfMemoryError");
			ret = false;
		} catch (java.lang.StackOverflowError e) {
			e.printStackTrace();
			Log.i("AutoCompleteTextElement","isValidAnswer StackOverflowError");
			ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		// Restores the position the caller had before the scan moved the controller.
		fc.jumpToIndex(originalIndex);
		
		Log.i("AutoCompleteTextElement", "isValidAnswer ret: "+ ret);
		
		return ret;
	}

	/**
	 * Returns true when targetTreeElement is a strict ancestor of te, found by recursing up the
	 * parent chain with identity comparison. The climb stops with false at the root or at a parent
	 * whose multiplicity is the repeat template, so nodes inside a template never match.
	 */
	private boolean hasParent(TreeElement targetTreeElement, TreeElement te) {

		boolean ret = false;
		
		if (te.getParent() != null && te.getParent().getMult() != TreeReference.INDEX_TEMPLATE) {
            if (te.getParent() == targetTreeElement) {
                ret = true;
            } else {
            	ret = hasParent(targetTreeElement, te.getParent());
            }
        } else {
        	ret = false;
        }
		
		
		Log.i("AutoCompleteTextElement", "hasParent name: " + te.getName() + " " + ret);
		
		
		return ret;
	}	
	
	
	public List<String> getPopulateNames() {
		return populateNames;
	}

	public void setPopulateNames(List<String> populateNames) {
		this.populateNames = populateNames;
	}

	public Hashtable<String, String> getPopulateValues() {
		return populateValues;
	}

	public void setPopulateValues(Hashtable<String, String> populateValues) {
		this.populateValues = populateValues;
	}

	public List<TreeElement> getPopulateTreeElement() {
		return populateTreeElement;
	}

	public void setPopulateTreeElement(List<TreeElement> populateTreeElement) {
		this.populateTreeElement = populateTreeElement;
	}


	/**
	 * Returns null when populateValues has no entry for searchName; toString returns the same
	 * text.
	 */
	public String getSearchText() {
		
		return populateValues.get(searchName.toString());
		
	}	
	
	public String toString() {

		return getSearchText();
	}

	/**
	 * Used only for the log output of test_parse_date; a null date prints a fixed marker instead.
	 */
	private String formatDate(Date date) {
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		
		String ret = "";
		if (date != null) {
			ret = sdf1.format(date);			
		}
		else {
			ret = "not valid date !";
		}
		
		return ret;
	}
	
	/**
	 * Chooses the layout by content: with a space, the text before the first space is
	 * month/day/year and the rest is a time; with only a colon it is a time on today's date;
	 * otherwise it is a date alone. "1/2/2011 1:5:4" gives January 2, 2011 at 01:05:04. Returns
	 * null as soon as a part fails; a null dateStr throws.
	 */
	public Date parseDateTime(String dateStr) {
    	

        DateUtils.DateFields df;
        
        int index = dateStr.indexOf(" ");        
        if (index != -1) {
        	            
            df = new DateUtils.DateFields();
            if (!parseDate(dateStr.substring(0, index), df)) {
                
            	return null;

            }

            if (!parseTime(dateStr.substring(index + 1), df)) {
            	return null;
            }            

        
        } else if (dateStr.indexOf(":") != -1) { // time
        	
        	// Today's fields supply the date; with only hour and minute given, the second and
        	// millisecond fields keep the current time's values.
        	df = DateUtils.getFields(new Date());
            if (!parseTime(dateStr, df)) {
            	return null;
            }
            
        } else {
        	
        	df = new DateUtils.DateFields();
            if (!parseDate(dateStr, df)) {
            	return null;
            }


        }
        
        return DateUtils.getDate(df);
        
    }	
    
    private static boolean parseDate(String str, DateUtils.DateFields df) {
    	
        
        // Parts are month, day and year in that order; years before 1970 are rejected, and
        // df.check() decides the result once the fields are set.
        Vector<String> split = DateUtils.split(str, "/", false);

        if (split.size() != 3) {
        	return false;
        }
        
        try {
            df.year = Integer.parseInt(split.elementAt(2));
            if (df.year < 1970) {
            	return false;
            }
            
            df.month = Integer.parseInt(split.elementAt(0));
            df.day = Integer.parseInt(split.elementAt(1));
            
        } catch (NumberFormatException e) {
        	return false;
        }
        
        
        return df.check();
    }	
    
    private static boolean parseTime(String str, DateUtils.DateFields df) {
    	
        // Accepts hour:minute or hour:minute:second. Only the leading digits and dots of the
        // seconds are used, so "40.25Z" gives second 40 and secTicks 250; an empty seconds part
        // fails parseDouble and returns false.
        Vector<String> tokens = DateUtils.split(str, ":", false);

        if (tokens.size() != 2 && tokens.size() != 3) {
        	return false;
        }
        
        try {
            df.hour = Integer.parseInt(tokens.elementAt(0));
            df.minute = Integer.parseInt(tokens.elementAt(1));
            
            if (tokens.size() == 3) {
                String s = tokens.elementAt(2);
                
                int pos;
                for (pos = 0; pos < s.length(); pos++) {
                    char c = s.charAt(pos);
                    if (!Character.isDigit(c) && c != '.') {
                        break;
                    }
                }
                double secs = Double.parseDouble(s.substring(0, pos));
                
                df.second = (int)secs;
                df.secTicks = (int)((secs - df.second) * 1000);
            }
        } catch (NumberFormatException e) {
        	return false;
        }
        return df.check();
    }

	/**
	 * Logs parse results for well-formed inputs and for inputs marked W that have an empty date or
	 * time part.
	 */
	public void test_parse_date() {
		Log.i("AutoCompleteTextElement", "test_parse_date 12/02/2011 15:50:40 - " + formatDate(parseDateTime("12/02/2011 15:50:40")));
		Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 1:5:4 - " + formatDate(parseDateTime("1/2/2011 1:5:4")));
		Log.i("AutoCompleteTextElement", "test_parse_date 12/02/2011 - " + formatDate(parseDateTime("12/02/2011")));
		Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 - " + formatDate(parseDateTime("1/2/2011")));
		Log.i("AutoCompleteTextElement", "test_parse_date 15:50:40 - " + formatDate(parseDateTime("15:50:40")));
		Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 - " + formatDate(parseDateTime("1:5:4")));
		Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/ 15:50:40 - " + formatDate(parseDateTime("12/02/ 15:50:40")));
		Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/2011 :50:40 - " + formatDate(parseDateTime("12/02/ :50:40")));
		Log.i("AutoCompleteTextElement", "test_parse_date W 12//2011 15:50:40 - " + formatDate(parseDateTime("12//2011 15:50:40")));
		Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/2011 15::40 - " + formatDate(parseDateTime("12/02/2011 15::40")));
		
	}
	
}
