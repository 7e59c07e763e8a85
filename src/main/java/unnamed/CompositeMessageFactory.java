package unnamed;

public final class CompositeMessageFactory implements MessageFactory
{
    public MessageFactory[] factories;
    public CompositeMessageFactory ( final MessageFactory... factories )
    {
        this.factories = factories;
    }

    @Override
    public final Message createFor ( final Class messageClass )
    {
        for (MessageFactory factory : this.factories)
        {
            if (factory.supports ( messageClass ))
                return factory.createFor ( messageClass );
        }

        throw new UnsupportedOperationException ( "No factory is available for message type: " + messageClass.getName () );
    }

    @Override
    public final boolean supports ( final Class messageClass )
    {
        for (MessageFactory factory : this.factories)
        {
            if (factory.supports ( messageClass ))
                return true;
        }

        return false;
    }
}
