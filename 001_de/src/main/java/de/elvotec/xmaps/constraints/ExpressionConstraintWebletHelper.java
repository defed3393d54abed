package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.xmaps.constraints.expressions.ConditionalExpression;
import de.elvotec.xmaps.constraints.expressions.ConstraintExpressionParser;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.FalseExpression;
import de.elvotec.xmaps.constraints.expressions.RelationalExpression;
import de.elvotec.xmaps.constraints.expressions.TrueExpression;
import de.elvotec.xmaps.constraints.expressions.ValueExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * This class holds the helper methods which set or change the constraints of the content or the site constraints.
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.15 $")
public final class ExpressionConstraintWebletHelper
{
	
	/**
	 * This method checks if the constraints string has a correct syntax
	 * @param rsrc CisResourceBundle
	 * @param constraintString the string to be checked
	 * @return Message with the result (null if OK, error Message if not OK)
	 */
	public static Message checkExpressionSyntax(CisResourceBundle rsrc, String constraintString)
	{
		Message msg = null;
		ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
		context.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas());
		ConstraintExpressionParser parser = new ConstraintExpressionParser();
		parser.parse(context, constraintString);
		// The parser reports syntax errors through the context, not through its return value.
		if (context.getErrorMessage() != null)
		{
			msg =
				new Message(2, 0, "ECW0001E", rsrc.get("ECW0001E") +
					" " + context.getErrorMessage());
		}
		return msg;
	}

	/**
	 * Converts a given expression string into its filter representation.
	 * 
	 * @param expressionString the expression to convert
	 * @return the list of filters
	 */
	public static List<ConstraintsFilter> expressionToFilter(String expressionString)
	{
		ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
		context.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas());

		ConstraintExpressionParser parser = new ConstraintExpressionParser();

		Expression expression = parser.parse(context, expressionString);

		ExpressionToConstraintFilterConverter constraintFilterConverter = new ExpressionToConstraintFilterConverter();
		List<ConstraintsFilter> result = constraintFilterConverter.convert(expression);

		return result;
	}

	/**
	 * The implementation uses a stack to keep track of the parantheses.
	 * 
	 */
	@RevisionInfo(revision = "$Revision: 1.15 $", name = "$Name: 11.0.0.329_201201102318 $")
	private static class ExpressionToConstraintFilterConverter
	{
		private Stack<ConstraintsFilter> paranthesisStack;
		private Stack<Boolean> notStack;
		private Stack<String> currentOp;

		private List<ConstraintsFilter> result;

		private boolean invert;
		private int notCount;

		/**
		 * Constructor
		 */
		public ExpressionToConstraintFilterConverter()
		{
			invert = false;
			notCount = 0;
		}

		/**
		 * Converts the expressions into constraint filters
		 * @param pExpression the expression to convert
		 * @return the list of filters
		 */
		public List<ConstraintsFilter> convert(Expression pExpression)
		{
			currentOp = new Stack<String>();
			paranthesisStack = new Stack<ConstraintsFilter>();
			notStack = new Stack<Boolean>();

			// Bottom entry: the very first filter gets an empty connector.
			currentOp.push("");

			result = new ArrayList<ConstraintsFilter>();
			internalConvert(pExpression);
			return result;
		}

		/**
		 * Implements the actual expression-constraint filter conversion
		 * @param pExpression
		 */
		private void internalConvert(Expression pExpression)
		{
			switch (pExpression.getType())
			{
				case OR:
					handleConditionalExpression((ConditionalExpression) pExpression);
					break;
				case AND:
					handleConditionalExpression((ConditionalExpression) pExpression);
					break;
				case NOT:
					ConditionalExpression conditionalExpression = (ConditionalExpression) pExpression;
					// in case of only one value -> use invert -> in all other cases use not stack via bracket
					if (conditionalExpression.size() == 1)
					{
						Expression.Type type = conditionalExpression.get(0).getType();
						// A NOT over a single TRUE, FALSE or relational expression is folded into
						// that filter (true becomes false, or the operator is inverted) instead of
						// becoming a NOT bracket.
						invert = (type == Expression.Type.FALSE) || (type == Expression.Type.TRUE) ||
							(type == Expression.Type.RELATIONAL);
						if (!invert)
						{
							this.notCount++;
						}
					} else
					{
						this.notCount++;
					}
					handleConditionalExpression(conditionalExpression);
					break;
				case RELATIONAL:
					handleRelationalExpression((RelationalExpression) pExpression);
					break;
				case FALSE:
					FalseExpression falseExpression = (FalseExpression) pExpression;
					addFilter(
						"none",
						"userdefine",
						"",
						"constant",
						invert ? "true" : "false",
						falseExpression.getLeftParanthesis(),
						falseExpression.getRightParanthesis());
					invert = false;
					break;
				case TRUE:
					TrueExpression trueExpression = (TrueExpression) pExpression;
					addFilter(
						"none",
						"userdefine",
						"",
						"constant",
						invert ? "false" : "true",
						trueExpression.getLeftParanthesis(),
						trueExpression.getRightParanthesis());
					invert = false;

					break;
				default:
					break;
			}
		}

		/**
		 * Adds a new Filter
		 * @param operator the operator
		 * @param type1 the first type
		 * @param value1 the first value
		 * @param type2 the second type
		 * @param value2 the second value
		 * @param leftParanthesisCount the number of left parantheses
		 * @param rightParanthesisCount the number of right parantheses
		 */
		private void addFilter(String operator, String type1, String value1, String type2, String value2,
				int leftParanthesisCount, int rightParanthesisCount)
		{
			ConstraintsFilter filter = new ConstraintsFilter();
			// The index is the filter's position in the result list, starting at 0.
			filter.setIndex(result.size());
			filter.setOptionAndOr(currentOp.peek());
			filter.setOperator(operator);
			filter.setType1(type1);
			filter.setValue(value1);
			filter.setType2(type2);
			filter.setValue2(value2);

			result.add(filter);

			this.handleParanthesis(filter, leftParanthesisCount, rightParanthesisCount);
		}

		/**
		 * This method handle the paranthesis and the open and close sets
		 * @param filter
		 * @param leftParanthesisCount
		 * @param rightParanthesisCount
		 */
		private void handleParanthesis(ConstraintsFilter filter, int leftParanthesisCount, int rightParanthesisCount)
		{
			// Net count only: a filter that opens and closes the same number of brackets pushes
			// and pops nothing, so a bracket around a single filter leaves no trace in the open
			// and close sets.
			int paranthesisCount = leftParanthesisCount - rightParanthesisCount;

			// add left parantheses to stack
			while (paranthesisCount > 0)
			{
				this.paranthesisStack.push(filter);

				paranthesisCount--;

				// Pending NOTs are given to the innermost brackets pushed first; each pushed
				// bracket uses up at most one pending NOT.
				if (this.notCount > 0)
				{
					this.notStack.push(Boolean.TRUE);
					this.notCount--;
				} else
				{
					this.notStack.push(Boolean.FALSE);
				}

			}

			ConstraintsFilter paranthesisEnd = filter;
			ConstraintsFilter paranthesisStart;
			Boolean not;

			// close the brackets opened before
			while (paranthesisCount < 0)
			{
				paranthesisStart = this.paranthesisStack.pop();
				not = this.notStack.pop();
				// A bracket that opens and closes on the same filter is popped but not recorded,
				// because a group of one filter needs no bracket in the filter line.
				if (paranthesisStart != paranthesisEnd)
				{
					paranthesisStart.addToOpenSet(paranthesisEnd);
					paranthesisEnd.addToCloseSet(paranthesisStart);

					if (not)
					{
						paranthesisStart.addToNot_Set(paranthesisEnd);
					}
				}
				paranthesisCount++;
			}
		}

		/**
		 * Converts the binary expression into a constraint filter
		 * @param pExpression
		 */
		private void handleRelationalExpression(RelationalExpression pExpression)
		{
			ValueExpression valueExp1 = pExpression.getValue1();
			ValueExpression valueExp2 = pExpression.getValue2();
			String type1 = translateType(valueExp1);
			String value1 = translateValue(type1, valueExp1.getValue());
			String type2 = translateType(valueExp2);
			String value2 = translateValue(type2, valueExp2.getValue());

			addFilter(
				translateOperator(pExpression.getOperation()),
				type1,
				value1,
				type2,
				value2,
				pExpression.getLeftParanthesis(),
				pExpression.getRightParanthesis());
		}

		/**
		 * Converts the conditional expression into a constraint filter
		 * @param pExpression
		 */
		private void handleConditionalExpression(ConditionalExpression pExpression)
		{
			for (int i = 0; i < pExpression.size(); i++)
			{
				Expression subExpression = pExpression.get(i);
				internalConvert(subExpression);

				if (i == 0 && pExpression.size() > 1)
				{
					// The connector is pushed after the first sub-expression, so the first filter
					// of the group keeps the outer connector and only the later ones get this
					// group's "and" or "or".
					currentOp.push(pExpression.getOperation().toLowerCase());
				}
			}

			// Only a group of two or more sub-expressions has pushed a connector, so only such a
			// group pops one.
			if (pExpression.size() > 1)
			{
				currentOp.pop();
			}
		}

		/**
		 * Translates the value into its filter value by removing the inline notation of the type
		 * @param type the filter type
		 * @param value the value
		 * @return the filter value
		 */
		private String translateValue(String type, String value)
		{
			String result = value;
			if ("usergroup".equals(type))
			{
				// Group membership filters carry no first value; see
				// ConstraintsFilter.isValueEmpty.
				result = "";
			} else if ("userattribute".equals(type))
			{
				// Strips the inline notation; this assumes the value starts with the prefix and
				// ends with "#]", which translateType checked before choosing this type.
				result =
					value.substring("[#user:".length(), value.length() -
						"#]".length());
			} else if ("contentattribute".equals(type))
			{
				result =
					value.substring("[#content:".length(), value.length() -
						"#]".length());
			}
			return result;
		}

		/**
		 * Translates the filter operation number
		 * @param operation
		 * @return the string
		 */
		private String translateOperator(int operation)
		{
			if (this.invert)
			{
				operation = invertOp(operation);
				// The invert flag holds for one filter only, so it is cleared as soon as it is
				// used.
				this.invert = false;
			}

			String result = ConstraintExpressionParser.tokenToString(operation).toLowerCase();
			return result;
		}

		/**
		 * Translates the filter operation inversion number
		 * @param operation
		 * @return the operation number
		 */
		private int invertOp(int operation)
		{
			int result = operation;
			switch (operation)
			{
				// Several operator codes map to the same target; the mapping is kept exactly as
				// written.
				case 20:
					result = 22;
					break;
				case 22:
					result = 22;
					break;
				case 23:
					result = 22;
					break;
				case 24:
					result = 22;
					break;
				case 25:
					result = 22;
					break;
				case 26:
					result = 22;
					break;
				case 27:
					result = 31;
					break;
				case 28:
					result = 29;
					break;
				case 29:
					result = 28;
					break;
				case 30:
					result = 31;
					break;
				case 31:
					result = 30;
					break;
				case 32:
					result = 33;
					break;
				case 33:
					result = 32;
					break;
				case 34:
					result = 35;
					break;
				case 35:
					result = 34;
					break;
				default:
					break;
			}
			return result;
		}

		/**
		 * Translates the filter type number
		 * @param value the value expression
		 * @return the string
		 */
		private String translateType(ValueExpression value)
		{
			String result = null;
			switch (value.getType())
			{
				case 10:
				case 12:
					result = "constant";
					break;
				case 13:
					// Only a value with exactly one inline notation and exactly two '#' is split
					// into group, user or content attribute; anything else is shown as
					// "userdefine".
					if (countInlinenotation(value.getValue()) == 1 && noDefault(value.getValue()))
					{
						if ("[#user:rde-groups#]".equals(value.getValue()))
						{
							result = "usergroup";
						} else if (value.getValue().startsWith("[#user:"))
						{
							result = "userattribute";
						} else if (value.getValue().startsWith("[#content:"))
						{
							result = "contentattribute";
						}
					}
					if (result == null)
					{
						result = "userdefine";
					}
					break;
				default:
					result = "userdefine";
					break;
			}
			return result;
		}

		/**
		 * <tt>true</tt> when value has <tt>#</tt> two times
		 * @param value
		 * @return boolean
		 */
		private boolean noDefault(String value)
		{
			int result = count(value, "#");
			return result == 2;
		}

		/**
		 * counts all parts <tt>partToCount</tt> in <tt>value</tt>
		 * @param value
		 * @param partToCount
		 * @return int the number
		 * @see #countInlinenotation(String)
		 * @see #noDefault(String)
		 */
		private int count(String value, String partToCount)
		{
			int result = 0;
			int pos = value.indexOf(partToCount);

			while (pos != -1)
			{
				// The search resumes after the match, so overlapping matches are not counted; for
				// example "###" has one "##".
				pos = value.indexOf(partToCount, pos + partToCount.length());
				result++;
			}
			return result;
		}

		/**
		 * How often is the inline notation <tt>[#</tt> contained in <tt>value</tt>?
		 * @param value
		 * @return int the number
		 */
		private int countInlinenotation(String value)
		{
			int result = count(value, "[#");
			return result;
		}
	}
}
