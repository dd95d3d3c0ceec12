<?xml version="1.0" encoding="UTF-8"?>
<!-- FlightStatusReply as one line of text -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="airline.xsl"/>
	<xsl:output method="text"/>
	<xsl:template match="/FlightStatusReply">Flight <xsl:value-of select="Airline/@Code"/><xsl:value-of select="Flight"/> of <xsl:apply-templates select="Airline"/> on <xsl:value-of select="Date"/></xsl:template>
</xsl:stylesheet>
