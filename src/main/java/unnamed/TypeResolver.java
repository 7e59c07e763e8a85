package unnamed;

public interface TypeResolver {
  TypeResolver resolve(Class<?> resolveType, TypeContext context);
}
