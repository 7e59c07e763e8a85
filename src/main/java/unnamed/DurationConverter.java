package unnamed;

public abstract class DurationConverter {

    public static final long convert(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
        ParamChecks.checkNotNullParameter(sourceUnit, "sourceUnit");
        ParamChecks.checkNotNullParameter(targetUnit, "targetUnit");
        return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit());
    }

    public static final long convertValue(long value, DurationUnit sourceUnit, DurationUnit targetUnit) {
        ParamChecks.checkNotNullParameter(sourceUnit, "sourceUnit");
        ParamChecks.checkNotNullParameter(targetUnit, "targetUnit");
        return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit());
    }
}
