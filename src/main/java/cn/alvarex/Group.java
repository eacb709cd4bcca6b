/*
 * Named list of recipient numbers that may contain duplicates. Callers receive copies, so changes
 * can only be made through the add, remove and clear methods.
 */
package cn.alvarex;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A group simply maintains a list of recipients. The aim of this class is to
 * make easier to send a message to the same set of recipients.
 */
public class Group {
	private String name;
	private Collection<String> numbers;

	public Group(String name) {
		this.name = name;
		numbers = new ArrayList<String>();
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new list each time, so changing the result does not affect the group.
	 */
	public Collection<String> getNumbers() {
		return new ArrayList<String>(numbers);
	}

	public void addNumber(String number) {
		numbers.add(number);
	}

	/**
	 * Removes only the first matching entry, so a number added twice stays in the group once.
	 */
	public boolean removeNumber(String number) {
		return numbers.remove(number);
	}

	public void clear() {
		numbers.clear();
	}
}
